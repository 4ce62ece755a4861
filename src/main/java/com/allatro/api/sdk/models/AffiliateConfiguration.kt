/*
 * Holds one hotel's settings as nullable properties that Gson fills from the snake_case keys named
 * in each SerializedName, and moves them between Android components as a Parcelable. Most
 * settings, including flags, volumes, timeouts and coordinates, are kept as raw text; only the
 * three times, the two card flags and the nested webview settings have their own types. The Parcel
 * constructor and writeToParcel walk the same flat field sequence, so the two must be changed
 * together. CREATOR is the entry point Android uses to rebuild an instance, and toString dumps
 * every field for debugging.
 */
package com.allatro.api.sdk.models

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import org.threeten.bp.LocalTime

/**
 * Hotel Settings
 */
class AffiliateConfiguration() : Parcelable {
  /**
   * credit card types accepted by the hotel
   */
  @SerializedName(value = "accepted_credit_card_types")
  var acceptedCreditCardTypes: String? = null
  /**
   * Pms Config
   */
  @SerializedName(value = "pms_config")
  var pmsConfig: String? = null
  /**
   * POS Config
   */
  @SerializedName(value = "pos_config")
  var posConfig: String? = null
  /**
   * Sr Integration Config
   */
  @SerializedName(value = "sr_integration_config")
  var srIntegrationConfig: String? = null
  /**
   * Service Url for Room Controls
   */
  @SerializedName(value = "room_controls_service_url")
  var roomControlsServiceUrl: String? = null
  /**
   * config for room controls
   */
  @SerializedName(value = "room_controls_config")
  var roomControlsConfig: String? = null
  /**
   * config for Digital Key
   */
  @SerializedName(value = "digital_key_config")
  var digitalKeyConfig: String? = null
  /**
   * wifi credentials
   */
  @SerializedName(value = "wifi_credentials")
  var wifiCredentials: String? = null
  /**
   * tv bundle
   */
  @SerializedName(value = "tv_bundle")
  var tvBundle: String? = null
  /**
   * tablet bundle
   */
  @SerializedName(value = "tablet_bundle")
  var tabletBundle: String? = null
  /**
   * mobile bundle
   */
  @SerializedName(value = "mobile_bundle")
  var mobileBundle: String? = null
  /**
   * tablet launcher config
   */
  @SerializedName(value = "tablet_launcher_config")
  var tabletLauncherConfig: String? = null
  /**
   * tablet launcher config for all apps
   */
  @SerializedName(value = "tablet_launcher_config_all_apps")
  var tabletLauncherConfigAllApps: String? = null
  /**
   * survey monkey survey hash
   */
  @SerializedName(value = "surveymonkey_survey_hash")
  var surveymonkeySurveyHash: String? = null
  /**
   * Tablet Volume Default
   */
  @SerializedName(value = "tablet_volume_default")
  var tabletVolumeDefault: String? = null
  /**
   * Tablet Volume Max
   */
  @SerializedName(value = "tablet_volume_max")
  var tabletVolumeMax: String? = null
  /**
   * Check In Time
   */
  @SerializedName(value = "check_in_time")
  var checkInTime: LocalTime? = null
  /**
   * Check Out Time
   */
  @SerializedName(value = "check_out_time")
  var checkOutTime: LocalTime? = null
  /**
   * Minimum E Checkin Time
   */
  @SerializedName(value = "echeckin_time_min")
  var echeckinTimeMin: LocalTime? = null
  /**
   * Inactivity Timeout in Minutes on the tablet
   */
  @SerializedName(value = "tablet_inactivity_timeout_minutes")
  var tabletInactivityTimeoutMinutes: String? = null
  /**
   * Pre Check-in Enabled
   */
  @SerializedName(value = "precheckin_enabled")
  var precheckinEnabled: String? = null
  /**
   * E Check-in Enabled
   */
  @SerializedName(value = "echeckin_enabled")
  var echeckinEnabled: String? = null
  /**
   * Expedited Check-in Enabled
   */
  @SerializedName(value = "expedited_checkin_enabled")
  var expeditedCheckinEnabled: String? = null
  /**
   * E Check-out Enabled
   */
  @SerializedName(value = "echeckout_enabled")
  var echeckoutEnabled: String? = null
  /**
   * Gems Guest Service
   */
  @SerializedName(value = "gems_guest_service_enabled")
  var gemsGuestServiceEnabled: String? = null
  /**
   * Tablet Conversational Ui Enabled
   */
  @SerializedName(value = "tablet_conversational_ui_enabled")
  var tabletConversationalUiEnabled: String? = null
  /**
   * Miracast Supported
   */
  @SerializedName(value = "miracast_supported")
  var miracastSupported: String? = null
  /**
   * Send Kernel Logs enabled
   */
  @SerializedName(value = "send_kernel_logs_enabled")
  var sendKernelLogsEnabled: String? = null
  /**
   * Enable Nevaya services
   */
  @SerializedName(value = "is_nevaya_enabled")
  var isNevayaEnabled: String? = null
  /**
   * Nevaya api key
   */
  @SerializedName(value = "nevaya_api_key")
  var nevayaApiKey: String? = null
  /**
   * Adx Integration Enabled
   */
  @SerializedName(value = "adx_integration_enabled")
  var adxIntegrationEnabled: String? = null
  /**
   * Terms Enabled
   */
  @SerializedName(value = "terms_enabled")
  var termsEnabled: String? = null
  /**
   * Location Router Enabled
   */
  @SerializedName(value = "location_router_enabled")
  var locationRouterEnabled: String? = null
  /**
   * Latitude
   */
  @SerializedName(value = "latitude")
  var latitude: String? = null
  /**
   * Longitude
   */
  @SerializedName(value = "longitude")
  var longitude: String? = null
  /**
   * Use Metric System
   */
  @SerializedName(value = "use_metric_system")
  var useMetricSystem: String? = null
  /**
   * Use 24 hour time format
   */
  @SerializedName(value = "use_24h_time_format")
  var use24hTimeFormat: String? = null
  /**
   * Sales Tax
   */
  @SerializedName(value = "sales_tax")
  var salesTax: String? = null
  /**
   * Kilt Common Doors
   */
  @SerializedName(value = "kilt_common_doors")
  var kiltCommonDoors: String? = null
  /**
   * Language Tag
   */
  @SerializedName(value = "language_tag")
  var languageTag: String? = null
  /**
   * icedroid remote settings url
   */
  @SerializedName(value = "icedroid_remote_settings_url")
  var icedroidRemoteSettingsUrl: String? = null
  /**
   * Disable Auto Join When Associated
   */
  @SerializedName(value = "disable_auto_join_when_associated")
  var disableAutoJoinWhenAssociated: String? = null
  /**
   * Cc On File
   */
  @SerializedName(value = "cc_on_file")
  var ccOnFile: Boolean? = null
  /**
   * Cc Manual Entry Enabled
   */
  @SerializedName(value = "cc_manual_entry_enabled")
  var ccManualEntryEnabled: Boolean? = null
  /**
   * Prerequisite webview settings
   */
  @SerializedName(value = "prerequisite_webview")
  var prerequisiteWebview: PrerequisitwebviewConfiguration? = null
  /**
   * Tos Url
   */
  @SerializedName(value = "tos_url")
  var tosUrl: String? = null

  /**
   * Delegates to the empty primary constructor so every property starts null, then overwrites them
   * by reading the Parcel strictly in sequence; a Parcel carries no field names, so each read
   * takes whatever value comes next in the stream.
   */
  constructor(source: Parcel) : this() {
    // readString returns null when writeString was given null, so a missing setting such as an
    // absent acceptedCreditCardTypes survives the round trip as null rather than as text.
    acceptedCreditCardTypes = source.readString()
    pmsConfig = source.readString()
    posConfig = source.readString()
    srIntegrationConfig = source.readString()
    roomControlsServiceUrl = source.readString()
    roomControlsConfig = source.readString()
    digitalKeyConfig = source.readString()
    wifiCredentials = source.readString()
    tvBundle = source.readString()
    tabletBundle = source.readString()
    mobileBundle = source.readString()
    tabletLauncherConfig = source.readString()
    tabletLauncherConfigAllApps = source.readString()
    surveymonkeySurveyHash = source.readString()
    tabletVolumeDefault = source.readString()
    // This ends the first run of string fields; the next three reads switch to readValue, and the
    // stream position depends on the writer having used writeValue for exactly those three.
    tabletVolumeMax = source.readString()
    // readValue reads a type tag first and rebuilds the object from it, using this class's loader
    // to resolve the class it names. A null time was written as a null tag and comes back as null,
    // which the nullable cast accepts; a misaligned stream would instead throw ClassCastException
    // here.
    checkInTime = source.readValue(this@AffiliateConfiguration.javaClass.classLoader) as LocalTime?
    checkOutTime = source.readValue(this@AffiliateConfiguration.javaClass.classLoader) as LocalTime?
    echeckinTimeMin = source.readValue(this@AffiliateConfiguration.javaClass.classLoader) as
        LocalTime?
    tabletInactivityTimeoutMinutes = source.readString()
    // The enable flags are read as plain strings, so a value such as "true" or "1" stays exactly
    // the text that was written; nothing in this class turns it into a boolean.
    precheckinEnabled = source.readString()
    echeckinEnabled = source.readString()
    expeditedCheckinEnabled = source.readString()
    echeckoutEnabled = source.readString()
    gemsGuestServiceEnabled = source.readString()
    tabletConversationalUiEnabled = source.readString()
    miracastSupported = source.readString()
    sendKernelLogsEnabled = source.readString()
    isNevayaEnabled = source.readString()
    nevayaApiKey = source.readString()
    adxIntegrationEnabled = source.readString()
    termsEnabled = source.readString()
    locationRouterEnabled = source.readString()
    // Latitude and longitude travel as text, so no floating-point rounding happens in the Parcel
    // round trip; a value like "40.7128" comes back unchanged.
    latitude = source.readString()
    longitude = source.readString()
    useMetricSystem = source.readString()
    use24hTimeFormat = source.readString()
    salesTax = source.readString()
    kiltCommonDoors = source.readString()
    languageTag = source.readString()
    icedroidRemoteSettingsUrl = source.readString()
    disableAutoJoinWhenAssociated = source.readString()
    // The two card flags use readValue rather than a raw int or byte read so that three states
    // survive: null, false and true. For example, ccOnFile = false is written with a Boolean tag
    // and read back as false, while null is read back as null.
    ccOnFile = source.readValue(this@AffiliateConfiguration.javaClass.classLoader) as Boolean?
    ccManualEntryEnabled = source.readValue(this@AffiliateConfiguration.javaClass.classLoader)
        as Boolean?
    prerequisiteWebview = source.readParcelable(this@AffiliateConfiguration.javaClass.classLoader)
    // tosUrl is the final value in the stream; a new property must be read and written at the same
    // position in both methods, or every later field shifts.
    tosUrl = source.readString()
  }

  /**
   * Converts an instance to a string form for debugging purposes.
   */
  override fun toString(): String = "AffiliateConfiguration: {\n" +
      "  acceptedCreditCardTypes=\"${this.acceptedCreditCardTypes}\"" + ",\n" +
      "  pmsConfig=\"${this.pmsConfig}\"" + ",\n" +
      "  posConfig=\"${this.posConfig}\"" + ",\n" +
      "  srIntegrationConfig=\"${this.srIntegrationConfig}\"" + ",\n" +
      "  roomControlsServiceUrl=\"${this.roomControlsServiceUrl}\"" + ",\n" +
      "  roomControlsConfig=\"${this.roomControlsConfig}\"" + ",\n" +
      "  digitalKeyConfig=\"${this.digitalKeyConfig}\"" + ",\n" +
      "  wifiCredentials=\"${this.wifiCredentials}\"" + ",\n" +
      "  tvBundle=\"${this.tvBundle}\"" + ",\n" +
      "  tabletBundle=\"${this.tabletBundle}\"" + ",\n" +
      "  mobileBundle=\"${this.mobileBundle}\"" + ",\n" +
      "  tabletLauncherConfig=\"${this.tabletLauncherConfig}\"" + ",\n" +
      "  tabletLauncherConfigAllApps=\"${this.tabletLauncherConfigAllApps}\"" + ",\n" +
      "  surveymonkeySurveyHash=\"${this.surveymonkeySurveyHash}\"" + ",\n" +
      "  tabletVolumeDefault=\"${this.tabletVolumeDefault}\"" + ",\n" +
      "  tabletVolumeMax=\"${this.tabletVolumeMax}\"" + ",\n" +
      "  checkInTime=\"${this.checkInTime}\"" + ",\n" +
      "  checkOutTime=\"${this.checkOutTime}\"" + ",\n" +
      "  echeckinTimeMin=\"${this.echeckinTimeMin}\"" + ",\n" +
      "  tabletInactivityTimeoutMinutes=\"${this.tabletInactivityTimeoutMinutes}\"" + ",\n" +
      "  precheckinEnabled=\"${this.precheckinEnabled}\"" + ",\n" +
      "  echeckinEnabled=\"${this.echeckinEnabled}\"" + ",\n" +
      "  expeditedCheckinEnabled=\"${this.expeditedCheckinEnabled}\"" + ",\n" +
      "  echeckoutEnabled=\"${this.echeckoutEnabled}\"" + ",\n" +
      "  gemsGuestServiceEnabled=\"${this.gemsGuestServiceEnabled}\"" + ",\n" +
      "  tabletConversationalUiEnabled=\"${this.tabletConversationalUiEnabled}\"" + ",\n" +
      "  miracastSupported=\"${this.miracastSupported}\"" + ",\n" +
      "  sendKernelLogsEnabled=\"${this.sendKernelLogsEnabled}\"" + ",\n" +
      "  isNevayaEnabled=\"${this.isNevayaEnabled}\"" + ",\n" +
      "  nevayaApiKey=\"${this.nevayaApiKey}\"" + ",\n" +
      "  adxIntegrationEnabled=\"${this.adxIntegrationEnabled}\"" + ",\n" +
      "  termsEnabled=\"${this.termsEnabled}\"" + ",\n" +
      "  locationRouterEnabled=\"${this.locationRouterEnabled}\"" + ",\n" +
      "  latitude=\"${this.latitude}\"" + ",\n" +
      "  longitude=\"${this.longitude}\"" + ",\n" +
      "  useMetricSystem=\"${this.useMetricSystem}\"" + ",\n" +
      "  use24hTimeFormat=\"${this.use24hTimeFormat}\"" + ",\n" +
      "  salesTax=\"${this.salesTax}\"" + ",\n" +
      "  kiltCommonDoors=\"${this.kiltCommonDoors}\"" + ",\n" +
      "  languageTag=\"${this.languageTag}\"" + ",\n" +
      "  icedroidRemoteSettingsUrl=\"${this.icedroidRemoteSettingsUrl}\"" + ",\n" +
      "  disableAutoJoinWhenAssociated=\"${this.disableAutoJoinWhenAssociated}\"" + ",\n" +
      "  ccOnFile=\"${this.ccOnFile}\"" + ",\n" +
      "  ccManualEntryEnabled=\"${this.ccManualEntryEnabled}\"" + ",\n" +
      "  prerequisiteWebview=\"${this.prerequisiteWebview?.toString() ?: "null"}\"" + ",\n" +
      "  tosUrl=\"${this.tosUrl}\"" + "\n}"

  /**
   * Writes every field in the same order the Parcel constructor reads them. With 46 fields in one
   * flat stream, a single missing or swapped call corrupts every value after it and can make
   * readValue fail on an unexpected tag.
   */
  override fun writeToParcel(dest: Parcel, options: Int) = with(dest) {
    // writeString writes a length followed by the characters, with null encoded as a negative
    // length, which is what lets the matching readString return null.
    writeString(acceptedCreditCardTypes)
    writeString(pmsConfig)
    writeString(posConfig)
    writeString(srIntegrationConfig)
    writeString(roomControlsServiceUrl)
    writeString(roomControlsConfig)
    writeString(digitalKeyConfig)
    writeString(wifiCredentials)
    writeString(tvBundle)
    writeString(tabletBundle)
    writeString(mobileBundle)
    writeString(tabletLauncherConfig)
    writeString(tabletLauncherConfigAllApps)
    writeString(surveymonkeySurveyHash)
    writeString(tabletVolumeDefault)
    writeString(tabletVolumeMax)
    // Parcel has no dedicated tag for LocalTime, so writeValue takes its Serializable path,
    // writing the class name and serialized bytes; the constructor relies on readValue reversing
    // that path.
    writeValue(checkInTime)
    writeValue(checkOutTime)
    writeValue(echeckinTimeMin)
    writeString(tabletInactivityTimeoutMinutes)
    writeString(precheckinEnabled)
    writeString(echeckinEnabled)
    writeString(expeditedCheckinEnabled)
    writeString(echeckoutEnabled)
    writeString(gemsGuestServiceEnabled)
    writeString(tabletConversationalUiEnabled)
    writeString(miracastSupported)
    writeString(sendKernelLogsEnabled)
    writeString(isNevayaEnabled)
    writeString(nevayaApiKey)
    writeString(adxIntegrationEnabled)
    writeString(termsEnabled)
    writeString(locationRouterEnabled)
    writeString(latitude)
    writeString(longitude)
    writeString(useMetricSystem)
    writeString(use24hTimeFormat)
    writeString(salesTax)
    writeString(kiltCommonDoors)
    writeString(languageTag)
    writeString(icedroidRemoteSettingsUrl)
    writeString(disableAutoJoinWhenAssociated)
    // Written as tagged values so that null stays distinguishable from false when the constructor
    // reads them back.
    writeValue(ccOnFile)
    writeValue(ccManualEntryEnabled)
    // writeParcelable records the nested object's class name and then calls its own writeToParcel
    // with the same options; a null prerequisiteWebview is written as a marker that readParcelable
    // turns back into null.
    writeParcelable(prerequisiteWebview, options)
    // Must stay last to match the final readString in the Parcel constructor.
    writeString(tosUrl)
  }

  /**
   * Returns 0 because none of the written values is a file descriptor, so the
   * CONTENTS_FILE_DESCRIPTOR flag is never set.
   */
  override fun describeContents(): Int = 0

  /**
   * Naming the companion CREATOR gives the class the static CREATOR field that Android looks up by
   * reflection when it unparcels this type.
   */
  companion object CREATOR : Parcelable.Creator<AffiliateConfiguration> {
    /**
     * Delegates to the Parcel constructor, which reads the fields in the order writeToParcel wrote
     * them.
     */
    override fun createFromParcel(parcel: Parcel): AffiliateConfiguration =
        AffiliateConfiguration(parcel)

    /**
     * Returns an array of the requested size with every slot null; Android fills the slots
     * afterward, so an array of size 0 is simply empty.
     */
    override fun newArray(size: Int): Array<AffiliateConfiguration?> = arrayOfNulls(size)
  }
}
