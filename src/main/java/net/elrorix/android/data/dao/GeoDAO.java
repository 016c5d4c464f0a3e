/*
 * Declares an empty final subclass of AbstractDAO with no members of its own.
 */
package net.elrorix.android.data.dao;

import net.elrorix.android.data.dao.common.AbstractDAO;

public final class GeoDAO extends AbstractDAO {
}
