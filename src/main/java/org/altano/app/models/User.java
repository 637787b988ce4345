/*
 * Holds one user's account, profile, military background, availability and settings, with getters,
 * setters and a few yes/no checks derived from those fields. Fields marked with Gson's
 * @SerializedName are read from and written to those JSON keys, and the others use the field name
 * itself as the key. The class is also Parcelable, so a User can travel through Android Intents
 * and Bundles. The Parcel constructor and writeToParcel must handle the same fields in the same
 * order with matching read and write calls, or the reads after the first mismatch land on the
 * wrong data.
 */
package org.altano.app.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class User implements Parcelable {

    private int id;
    private String email;
    @SerializedName("fb_id")
    private String facebookId;
    @SerializedName("email_status")
    private String emailStatus;
    @SerializedName("access_token")
    private String accessToken;
    @SerializedName("username")
    private String userName;
    private String name;
    /**
     * deviceId, deviceType, assistantSID1, lat, lng, ambassador and the plain profile strings have
     * no annotation, so their JSON keys are exactly these Java names, such as "deviceId" or "lat".
     */
    private String deviceId;
    private String deviceType;
    private String assistantSID1;
    /**
     * Kept as a String, not a boolean: isVerified() treats only "1" as verified, so "0", "" or a
     * missing key all count as not verified.
     */
    @SerializedName("isverified")
    private String isVerified;
    @SerializedName("twilio_identity")
    private String twilioIdentity;
    @SerializedName("is_anonymous_mode")
    private boolean isAnonymousMode;
    @SerializedName("has_prompted_for_pic")
    private boolean hasPromptedForPic;
    @SerializedName("is_do_not_disturb_mode")
    private boolean isDoNotDisturbMode;
    private double lat;
    private double lng;
    /**
     * Null means the user is not an ambassador; isAmbassador() checks only this reference, not
     * anything inside the object.
     */
    private Ambassador ambassador;
    @SerializedName("profile_pic")
    private String profilePic;
    private String gender;
    private String city;
    private String state;
    @SerializedName("zip_code")
    private String zipCode;
    @SerializedName("service_member")
    private String serviceMember;
    private String service;
    private String veteran;
    private String component;
    private String mos;
    private String specialties;
    @SerializedName("member_type")
    private String memberType;
    /**
     * Unannotated, so its JSON key is "isFavorite". The setter setFavorite writes this field even
     * though its parameter is named favorite.
     */
    private boolean isFavorite;
    /**
     * The availability fields from here through isAvailableTextChat have getters only, so they get
     * their values only from JSON or from a Parcel.
     */
    @SerializedName("days_available")
    private String daysAvailable;
    @SerializedName("time_range_start")
    private String timeRangeStart;
    @SerializedName("time_range_end")
    private String timeRangeEnd;
    @SerializedName("is_available_voiceCall")
    private boolean isAvailableVoiceCall;
    @SerializedName("is_available_videoCall")
    private boolean isAvailableVideoCall;
    @SerializedName("is_available_textChat")
    private boolean isAvailableTextChat;
    @SerializedName("date_of_birth")
    private String dateOfBirth;
    @SerializedName("military_academy")
    private String academy;
    @SerializedName("military_academy_year")
    private String graduatingClass;
    @SerializedName("rotc_program")
    private String rotcProgram;

    /**
     * An explicit no-argument constructor, which Gson can use when building an instance before it
     * fills the fields from JSON. Every field starts at its Java default: null, 0, 0.0 or false.
     */
    public User() {

    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getFacebookId() {
        return facebookId;
    }

    public void setFacebookId(String facebookId) {
        this.facebookId = facebookId;
    }

    public String getEmailStatus() {
        return emailStatus;
    }

    public void setEmailStatus(String emailStatus) {
        this.emailStatus = emailStatus;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public String getAssistantSID1() {
        return assistantSID1;
    }

    public void setAssistantSID1(String assistantSID1) {
        this.assistantSID1 = assistantSID1;
    }

    public String getIsverified() {
        return isVerified;
    }

    /**
     * Takes no argument and always stores "1", so afterwards isVerified() returns true. Nothing in
     * this class clears the flag again except new JSON or Parcel data.
     */
    public void setIsverified() {
        this.isVerified = "1";
    }

    public String getTwilioIdentity() {
        return twilioIdentity;
    }

    public void setTwilioIdentity(String twilioIdentity) {
        this.twilioIdentity = twilioIdentity;
    }

    /**
     * Null-safe: a null value returns false instead of throwing. "1" gives true, while "0", "true"
     * or null give false. equalsIgnoreCase acts like equals here because "1" has no letter case.
     */
    public boolean isVerified() { return isVerified != null && isVerified.equalsIgnoreCase("1"); }

    public boolean isAnonymousMode() {
        return isAnonymousMode;
    }

    public void setAnonymousMode(boolean anonymousMode) {
        isAnonymousMode = anonymousMode;
    }

    public boolean isHasPromptedForPic() {
        return hasPromptedForPic;
    }

    public void setHasPromptedForPic(boolean hasPromptedForPic) {
        this.hasPromptedForPic = hasPromptedForPic;
    }

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLng() {
        return lng;
    }

    public void setLng(double lng) {
        this.lng = lng;
    }

    public Ambassador getAmbassador() {
        return ambassador;
    }

    public void setAmbassador(Ambassador ambassador) {
        this.ambassador = ambassador;
    }

    public String getProfilePic() {
        return profilePic;
    }

    public void setProfilePic(String profilePic) {
        this.profilePic = profilePic;
    }

    /**
     * True for any non-null Ambassador, even one whose own fields are all empty.
     */
    public boolean isAmbassador(){
        return ambassador != null;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getZipCode() {
        return zipCode;
    }

    public void setZipCode(String zipCode) {
        this.zipCode = zipCode;
    }

    public String getServiceMember() {
        return serviceMember;
    }

    public void setServiceMember(String serviceMember) {
        this.serviceMember = serviceMember;
    }

    public String getService() {
        return service;
    }

    public void setService(String service) {
        this.service = service;
    }

    public String getVeteran() {
        return veteran;
    }

    public void setVeteran(String veteran) {
        this.veteran = veteran;
    }

    public String getComponent() {
        return component;
    }

    public void setComponent(String component) {
        this.component = component;
    }

    public String getMos() {
        return mos;
    }

    public void setMos(String mos) {
        this.mos = mos;
    }

    public String getSpecialties() {
        return specialties;
    }

    public void setSpecialties(String specialties) {
        this.specialties = specialties;
    }

    public String getMemberType() {
        return memberType;
    }

    public void setMemberType(String memberType) {
        this.memberType = memberType;
    }

    public boolean isFavorite() {
        return isFavorite;
    }

    public void setFavorite(boolean favorite) {
        isFavorite = favorite;
    }

    public boolean isDoNotDisturbMode() {
        return isDoNotDisturbMode;
    }

    public void setDoNotDisturbMode(boolean doNotDisturbMode) {
        this.isDoNotDisturbMode = doNotDisturbMode;
    }

    /**
     * These getters return the raw strings exactly as received. No parsing or format check of days
     * or times happens here.
     */
    public String getDaysAvailable() {
        return daysAvailable;
    }

    public String getTimeRangeStart() {
        return timeRangeStart;
    }

    public String getTimeRangeEnd() {
        return timeRangeEnd;
    }

    public boolean isAvailableVoiceCall() {
        return isAvailableVoiceCall;
    }

    public boolean isAvailableVideoCall() {
        return isAvailableVideoCall;
    }

    public boolean isAvailableTextChat() {
        return isAvailableTextChat;
    }

    public String getDateOfBirth() {
        return dateOfBirth;
    }

    public void setDateOfBirth(String dateOfBirth) {
        this.dateOfBirth = dateOfBirth;
    }

    public String getAcademy() {
        return academy;
    }

    public void setAcademy(String academy) {
        this.academy = academy;
    }

    public String getGraduatingClass() {
        return graduatingClass;
    }

    public void setGraduatingClass(String graduatingClass) {
        this.graduatingClass = graduatingClass;
    }

    public String getRotcProgram() {
        return rotcProgram;
    }

    public void setRotcProgram(String rotcProgram) {
        this.rotcProgram = rotcProgram;
    }

    /**
     * Returns false at the first of six fields (dateOfBirth, gender, name, userName, zipCode,
     * memberType) that is null or empty, checking them in that order, and true only when all six
     * have text. isEmpty does not trim, so a value of " " counts as filled in. Example: every
     * field set except zipCode = "" gives false.
     */
    public boolean hasSufficientInformation(){
        if(this.dateOfBirth == null || this.dateOfBirth.isEmpty())
            return false;
        else if(this.gender == null || this.gender.isEmpty())
            return false;
        else if(this.name == null || this.name.isEmpty())
            return false;
        else if(this.userName == null || this.userName.isEmpty())
            return false;
        else if(this.zipCode == null || this.zipCode.isEmpty())
            return false;
        else if(this.memberType == null || this.memberType.isEmpty())
            return false;
        else
            return true;
    }

    /**
     * True when any of four fields (dateOfBirth, gender, zipCode, memberType) is null or empty.
     * Unlike hasSufficientInformation it ignores name and userName. So a user with those four
     * filled but name = null gets no banner, yet hasSufficientInformation() still returns false.
     */
    public boolean shouldShowProfileBanner(){
        return (this.dateOfBirth == null || this.dateOfBirth.isEmpty() ||
                    this.gender == null || this.gender.isEmpty() ||
                    this.zipCode == null || this.zipCode.isEmpty() ||
                    this.memberType == null || this.memberType.isEmpty()    );
    }

    /**
     * Used only through CREATOR. Each read must match writeToParcel in position and type.
     * Inserting a field here without inserting it at the same spot there shifts every later read
     * onto the wrong bytes.
     */
    protected User(Parcel in) {
        id = in.readInt();
        email = in.readString();
        facebookId = in.readString();
        emailStatus = in.readString();
        accessToken = in.readString();
        userName = in.readString();
        name = in.readString();
        deviceId = in.readString();
        deviceType = in.readString();
        assistantSID1 = in.readString();
        isVerified = in.readString();
        twilioIdentity = in.readString();
        // Booleans are stored as one byte, where 0 is false and any other value is true, matching
        // the 1 or 0 bytes written below.
        isAnonymousMode = in.readByte() != 0;
        hasPromptedForPic = in.readByte() != 0;
        isDoNotDisturbMode = in.readByte() != 0;
        lat = in.readDouble();
        lng = in.readDouble();
        // Ambassador's class loader is passed so the nested Parcelable can be found. A null
        // written by writeParcelable comes back as null, so isAmbassador() stays false after the
        // round trip.
        ambassador = in.readParcelable(Ambassador.class.getClassLoader());
        profilePic = in.readString();
        gender = in.readString();
        city = in.readString();
        state = in.readString();
        zipCode = in.readString();
        serviceMember = in.readString();
        service = in.readString();
        veteran = in.readString();
        component = in.readString();
        mos = in.readString();
        specialties = in.readString();
        memberType = in.readString();
        isFavorite = in.readByte() != 0;
        daysAvailable = in.readString();
        timeRangeStart = in.readString();
        timeRangeEnd = in.readString();
        isAvailableVoiceCall = in.readByte() != 0;
        isAvailableVideoCall = in.readByte() != 0;
        isAvailableTextChat = in.readByte() != 0;
        dateOfBirth = in.readString();
        academy = in.readString();
        graduatingClass = in.readString();
        rotcProgram = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here defines the parcel layout that the Parcel constructor reads back
        // field by field. Keep the two lists in step when adding, removing or reordering fields.
        dest.writeInt(id);
        dest.writeString(email);
        dest.writeString(facebookId);
        dest.writeString(emailStatus);
        dest.writeString(accessToken);
        dest.writeString(userName);
        dest.writeString(name);
        dest.writeString(deviceId);
        dest.writeString(deviceType);
        dest.writeString(assistantSID1);
        dest.writeString(isVerified);
        dest.writeString(twilioIdentity);
        // Parcel has no plain boolean write here, so each flag becomes byte 1 for true or 0 for
        // false.
        dest.writeByte((byte) (isAnonymousMode ? 1 : 0));
        dest.writeByte((byte) (hasPromptedForPic ? 1 : 0));
        dest.writeByte((byte) (isDoNotDisturbMode ? 1 : 0));
        dest.writeDouble(lat);
        dest.writeDouble(lng);
        // The incoming flags are handed to the nested Ambassador so it is written under the same
        // rules as this User.
        dest.writeParcelable(ambassador, flags);
        dest.writeString(profilePic);
        dest.writeString(gender);
        dest.writeString(city);
        dest.writeString(state);
        dest.writeString(zipCode);
        dest.writeString(serviceMember);
        dest.writeString(service);
        dest.writeString(veteran);
        dest.writeString(component);
        dest.writeString(mos);
        dest.writeString(specialties);
        dest.writeString(memberType);
        dest.writeByte((byte) (isFavorite ? 1 : 0));
        dest.writeString(daysAvailable);
        dest.writeString(timeRangeStart);
        dest.writeString(timeRangeEnd);
        dest.writeByte((byte) (isAvailableVoiceCall ? 1 : 0));
        dest.writeByte((byte) (isAvailableVideoCall ? 1 : 0));
        dest.writeByte((byte) (isAvailableTextChat ? 1 : 0));
        dest.writeString(dateOfBirth);
        dest.writeString(academy);
        dest.writeString(graduatingClass);
        dest.writeString(rotcProgram);
    }

    @Override
    public int describeContents() {
        // Zero declares that the parcel holds no special objects such as file descriptors.
        return 0;
    }

    /**
     * Android finds this public static final field by the exact name CREATOR to rebuild Users from
     * a Parcel. Renaming it or making it non-static breaks unparcelling.
     */
    public static final Creator<User> CREATOR = new Creator<User>() {
        @Override
        public User createFromParcel(Parcel in) {
            return new User(in);
        }

        @Override
        public User[] newArray(int size) {
            // Returns an array of the requested size filled with nulls, which the framework fills
            // in when it unparcels a User array.
            return new User[size];
        }
    };
}
