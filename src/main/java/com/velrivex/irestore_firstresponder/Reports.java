/*
 * Carries one damage report as thirty private String fields. Each has a getter and setter that
 * store and return the value unchanged. Nothing is checked or converted, so coordinates, dates and
 * yes/no flags stay as text that each caller must parse or compare itself, and a field never set
 * reads as null.
 */
package com.velrivex.irestore_firstresponder;

/**
 * One damage report as DatabaseHandler stores it; every value is the text of its column.
 */
public class Reports {

    /**
     * The accessor names follow the field names as written, underscores included, so get_id,
     * get_latitude and getMongo_Id go with _id, _latitude and mongo_Id.
     */
    private String _id, _name, _latitude, longitude, submissionDate, email, phone, damageType, damageSubType, poleNumber, roadblockedStatus, safeStatus, comments, userAddress, resolvedAddress, city, state, stateAbbr, country, countryAbbr, zipcode, imgUrl_1, imgUrl_2, mongo_Id, isSynced, isImg1Uploaded, isImg2Uploaded, thumbnailPath, reportSyncStatus, isActive;

    public String get_id() {
        return _id;
    }

    public void set_id(String _id) {
        this._id = _id;
    }

    public String get_name() {
        return _name;
    }

    public void set_name(String _name) {
        this._name = _name;
    }

    /**
     * Latitude and longitude are held as separate text values, and the setters accept any string,
     * numeric or not.
     */
    public String get_latitude() {
        return _latitude;
    }

    public void set_latitude(String _latitude) {
        this._latitude = _latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    /**
     * The submission date is kept exactly as the text it was given, so any sorting or comparison
     * on it is by text, not by time.
     */
    public String getSubmissionDate() {
        return submissionDate;
    }

    public void setSubmissionDate(String submissionDate) {
        this.submissionDate = submissionDate;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getDamageType() {
        return damageType;
    }

    public void setDamageType(String damageType) {
        this.damageType = damageType;
    }

    public String getDamageSubType() {
        return damageSubType;
    }

    public void setDamageSubType(String damageSubType) {
        this.damageSubType = damageSubType;
    }

    public String getPoleNumber() {
        return poleNumber;
    }

    public void setPoleNumber(String poleNumber) {
        this.poleNumber = poleNumber;
    }

    public String getRoadblockedStatus() {
        return roadblockedStatus;
    }

    public void setRoadblockedStatus(String roadblockedStatus) {
        this.roadblockedStatus = roadblockedStatus;
    }

    public String getSafeStatus() {
        return safeStatus;
    }

    public void setSafeStatus(String safeStatus) {
        this.safeStatus = safeStatus;
    }

    public String getComments() {
        return comments;
    }

    public void setComments(String comments) {
        this.comments = comments;
    }

    public String getUserAddress() {
        return userAddress;
    }

    public void setUserAddress(String userAddress) {
        this.userAddress = userAddress;
    }

    public String getResolvedAddress() {
        return resolvedAddress;
    }

    public void setResolvedAddress(String resolvedAddress) {
        this.resolvedAddress = resolvedAddress;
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

    public String getStateAbbr() {
        return stateAbbr;
    }

    public void setStateAbbr(String stateAbbr) {
        this.stateAbbr = stateAbbr;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getCountryAbbr() {
        return countryAbbr;
    }

    public void setCountryAbbr(String countryAbbr) {
        this.countryAbbr = countryAbbr;
    }

    public String getZipcode() {
        return zipcode;
    }

    public void setZipcode(String zipcode) {
        this.zipcode = zipcode;
    }

    /**
     * There are two image slots, matching the camera step, which takes at most two photos per
     * report.
     */
    public String getImgUrl_1() {
        return imgUrl_1;
    }

    public void setImgUrl_1(String imgUrl_1) {
        this.imgUrl_1 = imgUrl_1;
    }

    public String getImgUrl_2() {
        return imgUrl_2;
    }

    public void setImgUrl_2(String imgUrl_2) {
        this.imgUrl_2 = imgUrl_2;
    }

    /**
     * mongo_Id is independent of _id; setting one never changes the other.
     */
    public String getMongo_Id() {
        return mongo_Id;
    }

    public void setMongo_Id(String mongo_Id) {
        this.mongo_Id = mongo_Id;
    }

    /**
     * isSynced, isImg1Uploaded, isImg2Uploaded and isActive are Strings, not booleans. Callers
     * must compare text, and null matches no value.
     */
    public String getIsSynced() {
        return isSynced;
    }

    public void setIsSynced(String isSynced) {
        this.isSynced = isSynced;
    }

    public String getIsImg1Uploaded() {
        return isImg1Uploaded;
    }

    public void setIsImg1Uploaded(String isImg1Uploaded) {
        this.isImg1Uploaded = isImg1Uploaded;
    }

    public String getIsImg2Uploaded() {
        return isImg2Uploaded;
    }

    public void setIsImg2Uploaded(String isImg2Uploaded) {
        this.isImg2Uploaded = isImg2Uploaded;
    }

    /**
     * There is one thumbnail field, and the camera step saves a thumbnail only for the first
     * photo.
     */
    public String getThumbnailPath() {
        return thumbnailPath;
    }

    public void setThumbnailPath(String thumbnailPath) {
        this.thumbnailPath = thumbnailPath;
    }

    /**
     * reportSyncStatus is set separately from isSynced, and no setter keeps the two consistent.
     */
    public String getReportSyncStatus() {
        return reportSyncStatus;
    }

    public void setReportSyncStatus(String reportSyncStatus) {
        this.reportSyncStatus = reportSyncStatus;
    }

    public String getIsActive() {
        return isActive;
    }

    public void setIsActive(String isActive) {
        this.isActive = isActive;
    }
}
