/*
 * Stores and reads the app's settings and the signed-in user's details as key/value pairs in a
 * single private SharedPreferences file. One eagerly created instance is shared, and init must be
 * given a Context before any accessor runs, because every getter and setter opens the file through
 * that static Context. Each setter writes one key and commits it at once. Each getter returns a
 * fixed default when the key is unset: "" for identity fields, "0" for the register and leave
 * fields, "0.0" for coordinates and false for flags.
 */
package com.melreno.timetrack.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Application Preferences API. All app variables store in one prefs, and explicitly accessed by key
 * 
 */
public class PreferencesService {
	/**
	 * Every key is kept under this one file name; renaming it points the accessors at a new, empty
	 * file, so all getters fall back to their defaults.
	 */
	private static final String PREFS_NAME = "timetrack";
	/**
	 * These keys are private, so their values can only be reached through the accessors below.
	 */
	private static final String CODE = "Code";
	private static final String LATITUDE = "Latitude";
	private static final String LONGITUDE= "Longitude";
	private static final String RANGE = "Range";
	private static final String SITE_NAME = "SiteName";
	/**
	 * The instance holds no fields of its own; all state lives in the static Context and the
	 * preferences file, so sharing one object costs nothing.
	 */
	private static PreferencesService mSingleton = new PreferencesService();
	/**
	 * Public keys let callers read or write through getPrefs() directly, but they must use the
	 * same value type as the accessor, since SharedPreferences throws ClassCastException when a
	 * key is read with a getter of another type.
	 */
	public static final String IP = "IP";
	public static final String USERID ="USERID";
	public static final String TOKEN ="token";
	public static final String USERNAME = "USERNAME";
	public static final String USEREMAIL = "USEREMAIL";
	public static final String KEY = "KEY";
	public static final String IS_ACTIVE = "IS_ACTIVE";
	public static final String LEAVE_REGISTER = "LEAVE_REGISTER";
	public static final String MANUAL_REGISTER = "MANUAL_REGISTER";
	public static final String OUTDOOR_DUTY = "OUTDOOR_DUTY";
	public static final String Compensatory_Off = "Compensatory_Off";
	public static final String Overtime = "Overtime";
	public static final String WFH = "WFH";
	public static final String Short_Leave = "Short_Leave";
	public static final String LWP = "LWP";
	public static final String Holiday_Entry= "Holiday_Entry";
	public static final String MarkMyAttendance = "MarkMyAttendance";
	/**
	 * Set only by init and shared by every accessor call.
	 */
	private static Context mContext;
	public static final String LOG_IN_STATUS = "LOG_IN_STATUS";
	public static final String MOBILE_NUMBER = "mobile_number";
    public static final String IS_HOD = "IS_HOD";
	public static final String PASSWORD = "PASSWORD";
	public static final String USERGENDER = "USERGENDER";
	/**
	 * Returns the same object as getInstance().
	 */
	public static PreferencesService instance() {
		return mSingleton;
	}
	
	public static PreferencesService getInstance() {
		return mSingleton;
	}
	
	/**
	 * Must run before any accessor; until then mContext is null and getPrefs() throws
	 * NullPointerException.
	 */
	public static void init(final Context context) {
        PreferencesService.mContext = context;

	}
	public SharedPreferences getPrefs() {
		// Fetched anew on every call; MODE_PRIVATE keeps the file readable only by this app.
		return mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}
	public void setIP(String ip){
		SharedPreferences settings = getPrefs();
		SharedPreferences.Editor editor = settings.edit();
		// Passing null acts as a removal of the key, so getIP() then returns the default again.
		editor.putString(IP,ip);
		// commit() writes synchronously on the calling thread and returns whether it succeeded;
		// that result is not checked here, so each setter returns void either way.
		editor.commit();
	}
	public String getIP(){
		SharedPreferences settings = getPrefs();
		// An unset value reads as "".
		return settings.getString(this.IP,"");
	}
	public void setUserId(String userId){
		SharedPreferences settings = getPrefs();
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(USERID,userId);
		editor.commit();
	}
	public String getUserId(){
		SharedPreferences settings = getPrefs();
		// this.USERID refers to the static constant, the same as plain USERID.
		return settings.getString(this.USERID,"");
	}
	public String getToken(){
		SharedPreferences settings = getPrefs();
		return settings.getString(this.TOKEN,"");
	}

	public void setToken(String token){
		SharedPreferences settings = getPrefs();
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(this.TOKEN,token);
		editor.commit();
	}
	public void setUserName(String UserName){
		SharedPreferences settings = getPrefs();
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(USERNAME,UserName);
		editor.commit();
	}
	public String getUserName(){
		SharedPreferences settings = getPrefs();
		return settings.getString(this.USERNAME,"");
	}
	public void setUserEmail(String UserEmail){
		SharedPreferences settings = getPrefs();
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(USEREMAIL,UserEmail);
		editor.commit();
	}
	public String getUserEmail(){
		SharedPreferences settings = getPrefs();
		return settings.getString(this.USEREMAIL,"");
	}
	public String getUsergender() {
		SharedPreferences settings = getPrefs();
		return settings.getString(this.USERGENDER,"");
	}
	public void setUsergender(String status) {
		SharedPreferences settings = getPrefs();
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(USERGENDER,status);
		editor.commit();
	}
	public boolean getLogInStatus() {
		SharedPreferences settings = getPrefs();
		// Reads false until setLogInStatus(true) has been committed at least once.
		return settings.getBoolean(LOG_IN_STATUS,false);
	}
	public void setLogInStatus(boolean status) {
		SharedPreferences settings = getPrefs();
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(LOG_IN_STATUS,status);
		editor.commit();
	}
	public String getMobileNumber(){
		SharedPreferences settings = getPrefs();
		return settings.getString(MOBILE_NUMBER,"");
	}
	public void setMobileNumber(String MobileNumber){
		SharedPreferences settings = getPrefs();
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(MOBILE_NUMBER,MobileNumber);
		editor.commit();
	}
    /**
     * Stored as a boolean, so the key must always be read with getBoolean.
     */
    public void setIsHod(boolean status){
        SharedPreferences settings = getPrefs();
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(IS_HOD,status);
        editor.commit();
    }
    public boolean getIsHod(){
        SharedPreferences settings = getPrefs();
        return settings.getBoolean(IS_HOD,false);
    }
	public void setPassword(String Password){
		SharedPreferences settings = getPrefs();
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(PASSWORD,Password);
		editor.commit();
	}
	public String getPassword(){
		SharedPreferences settings = getPrefs();
		return settings.getString(this.PASSWORD,"");
	}
	public void setKey(String key){
		SharedPreferences settings = getPrefs();
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(KEY,key);
		editor.commit();
	}
	public String getKey(){
		SharedPreferences settings = getPrefs();
		return settings.getString(this.KEY,"");
	}
	public void setIsActive(boolean status){
		SharedPreferences settings = getPrefs();
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(IS_ACTIVE,status);
		editor.commit();
		}
	/**
	 * Reads the key written by setIsActive, with false when it has never been set.
	 */
	public boolean getIsActivr(){
		SharedPreferences settings = getPrefs();
		return settings.getBoolean(this.IS_ACTIVE,false);
	}
	public void setLeaveRegister(String leaveRegister){
		SharedPreferences settings = getPrefs();
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(LEAVE_REGISTER,leaveRegister);
		editor.commit();
	}
	public String getLeaveRegister(){
		SharedPreferences settings =getPrefs();
		// These register and leave getters default to "0" rather than "", so on a fresh install
		// Integer.parseInt(getLeaveRegister()) gives 0 instead of throwing NumberFormatException.
		return settings.getString(this.LEAVE_REGISTER,"0");
	}
	/**
	 * Like every setter here, this stores the String exactly as given, with no check that it holds
	 * a number.
	 */
	public void setManualRegister(String manualRegister){
		SharedPreferences settings = getPrefs();
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(MANUAL_REGISTER,manualRegister);
		editor.commit();
	}
	public String getManualRegister(){
		SharedPreferences settings =getPrefs();
		return settings.getString(this.MANUAL_REGISTER,"0");
	}
	public void setOutdoorDuty(String outdoorDuty){
		SharedPreferences settings = getPrefs();
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(OUTDOOR_DUTY,outdoorDuty);
		editor.commit();
	}
	public String getOutdoorDuty(){
		SharedPreferences settings =getPrefs();
		return settings.getString(this.OUTDOOR_DUTY,"0");
	}
	public void setCompensatory_Off(String compensatoryOff){
		SharedPreferences settings = getPrefs();
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(Compensatory_Off,compensatoryOff);
		editor.commit();
	}
	public String getCompensatory_Off(){
		SharedPreferences settings =getPrefs();
		return settings.getString(this.Compensatory_Off,"0");
	}
	public void setOvertime(String overtime){
		SharedPreferences settings = getPrefs();
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(Overtime,overtime);
		editor.commit();
	}
	public String getOvertime(){
		SharedPreferences settings =getPrefs();
		return settings.getString(this.Overtime,"0");
	}
	public void setWFH(String wfh){
		SharedPreferences settings = getPrefs();
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(WFH,wfh);
		editor.commit();
	}
	public String getWFH(){
		SharedPreferences settings =getPrefs();
		return settings.getString(this.WFH,"0");
	}
	public void setShort_Leave(String shortLeave){
		SharedPreferences settings = getPrefs();
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(Short_Leave,shortLeave);
		editor.commit();
	}
	public String getShort_Leave(){
		SharedPreferences settings =getPrefs();
		return settings.getString(this.Short_Leave,"0");
	}
	public void setLWP(String lwp){
		SharedPreferences settings = getPrefs();
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(LWP,lwp);
		editor.commit();
	}
	public String getLWP(){
		SharedPreferences settings =getPrefs();
		return settings.getString(this.LWP,"0");
	}
	public void setHoliday_Entry(String holidayEntry){
		SharedPreferences settings = getPrefs();
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(Holiday_Entry,holidayEntry);
		editor.commit();
	}
	public String getHoliday_Entry(){
		SharedPreferences settings =getPrefs();
		return settings.getString(this.Holiday_Entry,"0");
	}
	/**
	 * The last of the register-style string fields; its getter shares the "0" default.
	 */
	public void setMarkMyAttendance(String markMyAttendance){
		SharedPreferences settings = getPrefs();
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(MarkMyAttendance,markMyAttendance);
		editor.commit();
	}
	public String getMarkMyAttendance(){
		SharedPreferences settings =getPrefs();
		return settings.getString(this.MarkMyAttendance,"0");
	}
	/**
	 * Coordinates are kept as Strings, so callers parse them into numbers themselves.
	 */
	public void setLatitude(String Latitude){
		SharedPreferences settings = getPrefs();
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(LATITUDE,Latitude);
		editor.commit();
	}
	public String getLatitude(){
		SharedPreferences settings =getPrefs();
		// The "0.0" default parses cleanly, e.g. Double.parseDouble("0.0") yields 0.0, so an unset
		// location reads as latitude 0 and longitude 0.
		return settings.getString(this.LATITUDE,"0.0");
	}
	public void setLongitude(String Longitude){
		SharedPreferences settings = getPrefs();
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(LONGITUDE,Longitude);
		editor.commit();
	}
	public String getLongitude(){
		SharedPreferences settings =getPrefs();
		// Same default as getLatitude, so an unset pair reads as the point (0.0, 0.0).
		return settings.getString(this.LONGITUDE,"0.0");
	}
	public void setRange(String Range){
		SharedPreferences settings = getPrefs();
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(RANGE,Range);
		editor.commit();
	}
	public String getRange(){
		SharedPreferences settings =getPrefs();
		// An unset range reads as "0", which parses to zero.
		return settings.getString(this.RANGE,"0");
	}

	public void setCode(String Code){
		SharedPreferences settings = getPrefs();
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(CODE,Code);
		editor.commit();
	}
	/**
	 * Unlike the numeric fields, the code defaults to "", so parsing it as a number on a fresh
	 * install would fail.
	 */
	public String getCode(){
		SharedPreferences settings =getPrefs();
		return settings.getString(this.CODE,"");
	}
	public void setSiteName(String SiteName){
		SharedPreferences settings = getPrefs();
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(SITE_NAME,SiteName);
		editor.commit();
	}
	/**
	 * Defaults to "" like the other identity strings.
	 */
	public String getSiteName(){
		SharedPreferences settings =getPrefs();
		return settings.getString(this.SITE_NAME,"");
	}
}
