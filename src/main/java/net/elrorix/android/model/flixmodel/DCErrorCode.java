/*
 * Wraps an error name as a localization key and looks up its localized message through Localizer.
 */
package net.elrorix.android.model.flixmodel;

import net.elrorix.android.localization.Localizer;
import net.elrorix.android.localization.constants.KEYS;

public final class DCErrorCode { 
 
  private final KEYS code;

  public DCErrorCode(String errorName) {
    super();
    // How the name maps to a key is decided by KEYS.keyFromName.
    KEYS errorKey = KEYS.keyFromName(errorName);
    this.code = errorKey;
  }
  
  public KEYS getCode() {
    return this.code;
  }
  
  public String getCodeName() {
    return code.name();
  }
  
  public String getErrorMassege() {
    
    return Localizer.get(code);
  }
}
