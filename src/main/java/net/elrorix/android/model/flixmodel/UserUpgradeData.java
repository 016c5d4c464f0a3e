/*
 * Records that a one-time upgrade step, named by UpgradeKey, was done for a user email at a given
 * app version code and time. Static methods keep a cache of the current user's records, loaded
 * from UserUpgradeDataSource and indexed by key, which is reused only while the current email
 * matches the one it was loaded for. setCurrentUserUpgradeDataForKey writes a new record, then
 * drops and reloads the cache so reads see the write. Dates move to and from strings in
 * DATE_FORMAT.
 */
package net.elrorix.android.model.flixmodel;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import net.elrorix.android.ElrorixApplication;
import net.elrorix.android.database.UserUpgradeDataSource;
import net.elrorix.android.util.utils.StringHelper;

public class UserUpgradeData extends ElrorixData {
    public enum UpgradeKey {
        UPGRADE_CID_TO_RID
    }

    public static final String DATE_FORMAT = "MMMMM dd, yyyy kk:mm:ss";

    private final String userEmail;
    private final UpgradeKey upgradeKey;
    private final int upgradeVersion;
    private final Date upgradeDate;

    /**
     * The three static fields form one cache and are set or cleared together; the email records
     * whose data they hold.
     */
    private static List<UserUpgradeData> currentUserUpgradeData;
    private static String currentUserUpgradeDataEmail;
    private static HashMap<UpgradeKey, UserUpgradeData> currentUserUpgradeDataMap;

    public UserUpgradeData(String email, String upgradeKey, int upgradeVersion, Date upgradeDate) {
        this.userEmail = email;
        // Enum.valueOf throws IllegalArgumentException for a name not in UpgradeKey and
        // NullPointerException for null.
        this.upgradeKey = UpgradeKey.valueOf(upgradeKey);
        this.upgradeVersion = upgradeVersion;
        this.upgradeDate = upgradeDate;
    }

    public UserUpgradeData(String email, String upgradeKey, int upgradeVersion, String upgradeDate) {
        this.userEmail = email;
        this.upgradeKey = UpgradeKey.valueOf(upgradeKey);
        this.upgradeVersion = upgradeVersion;
        // An empty or unparseable string yields a null upgradeDate, which isUpToDate treats as up
        // to date.
        this.upgradeDate = getDateFromString(upgradeDate);
    }

    public String getUserEmail() {
        return this.userEmail;
    }

    public UpgradeKey getUpgradeKey() {
        return this.upgradeKey;
    }

    public int getUpgradeVersion() {
        return this.upgradeVersion;
    }

    public static List<UserUpgradeData> getCurrentUserUpgradeData() {
        String email = ElrorixApplication.getCurrentUserEmail();
        List<UserUpgradeData> data;
        // A cache hit needs a loaded list and a non-empty cached email equal to the current one;
        // after a user switch the emails differ and the data is reread.
        if (currentUserUpgradeData != null && !StringHelper.isEmpty(currentUserUpgradeDataEmail) && currentUserUpgradeDataEmail.equals(email)) {
            data = currentUserUpgradeData;
        } else {
            UserUpgradeDataSource upgradeDS = new UserUpgradeDataSource(ElrorixApplication.getContext());
            upgradeDS.open();
            currentUserUpgradeData = upgradeDS.getUserUpgradeDataList(email);
            currentUserUpgradeDataEmail = email;
            currentUserUpgradeDataMap = new HashMap<UpgradeKey, UserUpgradeData>();
            for(UserUpgradeData upgradeData : currentUserUpgradeData) {
                // If the list holds several records with the same key, the later one replaces the
                // earlier in the map.
                currentUserUpgradeDataMap.put(upgradeData.upgradeKey, upgradeData);
            }
            upgradeDS.close();
            data = currentUserUpgradeData;
        }
        return data;
    }

    public static UserUpgradeData getCurrentUserUpgradeDataForKey(UpgradeKey key) {
        UserUpgradeData data;
        // Called for its side effect of loading or refreshing the map for the current email; a key
        // with no record gives null.
        getCurrentUserUpgradeData();
        if(currentUserUpgradeDataMap == null) {
            data = null;
        } else {
             data = currentUserUpgradeDataMap.get(key);
        }
        return data;
    }

    public static void setCurrentUserUpgradeDataForKey(UpgradeKey key) {
        String email = ElrorixApplication.getCurrentUserEmail();
        Calendar currTime = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        Date date = currTime.getTime();
        UserUpgradeData newUpgradeData = new UserUpgradeData(email, key.toString(), ElrorixApplication.getVersionCode(), date);

        //add the upgrade record to DB.
        UserUpgradeDataSource upgradeDS = new UserUpgradeDataSource(ElrorixApplication.getContext());
        upgradeDS.open();
        upgradeDS.addToDB(newUpgradeData);
        upgradeDS.close();
        // Clearing the cache forces the following call to reread the store, so the record just
        // added appears in both the list and the map.
        currentUserUpgradeDataEmail = null;
        currentUserUpgradeDataMap = null;
        currentUserUpgradeData = null;
        getCurrentUserUpgradeData();
    }

    public static Date getDateFromString(String s) {
        Date date = null;
        if(!StringHelper.isEmpty(s)) {
            try {
                SimpleDateFormat datesdf = new SimpleDateFormat(DATE_FORMAT);
                date = datesdf.parse(s);
            } catch (Exception e) {}
        }
        return date;
    }

    public static String formatDateToString(Date date) {
        SimpleDateFormat datesdf = new SimpleDateFormat(DATE_FORMAT);
        String s = datesdf.format(date);
        return s;
    }

    /**
     * Returns false when a stored upgrade date exists and s is empty, unparseable or not strictly
     * earlier: equal times give false, and an upgrade one second after s gives true. A record with
     * no date always gives true.
     */
    public boolean isUpToDate(String s) {
        boolean isUpToDate = true;
        if(this.upgradeDate != null) {
            if(StringHelper.isEmpty(s)) {
                isUpToDate = false;
            } else {
                Date date = getDateFromString(s);
                if(date == null || !this.upgradeDate.after(date)) {
                    isUpToDate = false;
                }
            }
        }
        return isUpToDate;
    }

}
