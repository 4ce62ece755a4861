/*
 * Holds a settings payload read from JSON by Gson: each property is bound to a snake_case key
 * through @SerializedName, so the Kotlin names can differ from the wire names. Nothing here parses
 * or checks values; callers read the properties and interpret them.
 */
package com.tornelia.icedroidplus.core.model.incodeaffilicate

import com.google.gson.annotations.SerializedName
import com.allatro.api.sdk.models.PrerequisitwebviewConfiguration

/**
 * Every constructor parameter has a default of null, so Kotlin also emits a no-argument
 * constructor, which Gson can use before filling in fields reflectively; a key absent from the
 * JSON leaves its property null. Nearly every property is a String, even ones whose keys suggest
 * flags, times, coordinates or volumes, so callers must parse text such as a latitude value
 * themselves and handle null or unparseable input. The exceptions are simpleIdCaptureEnabled,
 * typed Boolean, and prerequisiteWebview, which binds a nested JSON object to the SDK's
 * PrerequisitwebviewConfiguration type. The properties are vars, so any holder of an instance can
 * change them after deserialization.
 */
data class Config(

    @SerializedName("prerequisite_webview")
	var prerequisiteWebview: PrerequisitwebviewConfiguration? = null,

    @SerializedName("hotsos_password")
	var hotsosPassword: String? = null,

    @SerializedName("id_verification_required")
	var idVerificationRequired: String? = null,

    @SerializedName("cc_on_file")
	var ccOnFile: String? = null,

    @SerializedName("cc_manual_entry_enabled")
	var ccManualEntryEnabled: String? = null,

    @SerializedName("auto_send_invitation")
	var autoSendInvitation: String? = null,

    @SerializedName("check_in_time")
	var checkInTime: String? = null,

    @SerializedName("room_check_time")
	var roomCheckTime: String? = null,

    @SerializedName("is_nevaya_enabled")
	var isNevayaEnabled: String? = null,

    @SerializedName("sales_tax")
	var salesTax: String? = null,

    @SerializedName("use_metric_system")
	var useMetricSystem: String? = null,

    @SerializedName("gems_guest_service_enabled")
	var gemsGuestServiceEnabled: String? = null,

    @SerializedName("intercom_enabled")
	var intercomEnabled: String? = null,

    @SerializedName("enable_mdm")
	var enableMdm: String? = null,

    @SerializedName("is_hotsos_enabled")
	var isHotsosEnabled: String? = null,

    @SerializedName("tablet_volume_default")
	var tabletVolumeDefault: String? = null,

    @SerializedName("enable_staff_availability")
	var enableStaffAvailability: String? = null,

    @SerializedName("auto_cancel_enabled")
	var autoCancelEnabled: String? = null,

    @SerializedName("is_allatro_lock_enabled")
	var isAllatroLockEnabled: String? = null,

    @SerializedName("cms_enabled")
	var cmsEnabled: String? = null,

    @SerializedName("longitude")
	var longitude: String? = null,

    @SerializedName("tablet_volume_max")
	var tabletVolumeMax: String? = null,

    @SerializedName("is_glitch_intel_enabled")
	var isGlitchIntelEnabled: String? = null,

    @SerializedName("is_gems_reservation_enabled")
	var isGemsReservationEnabled: String? = null,

    @SerializedName("id_verification_name_match_mode")
	var idVerificationNameMatchMode: String? = null,

    @SerializedName("miracast_supported")
	var miracastSupported: String? = null,

    @SerializedName("reservation_check_in_status_service_request_enabled")
	var reservationCheckInStatusServiceRequestEnabled: String? = null,

    @SerializedName("payment_config")
	var paymentConfig: String? = null,

    @SerializedName("email_importer_enabled")
	var emailImporterEnabled: String? = null,

    @SerializedName("tos_url")
	var tosUrl: String? = null,

    @SerializedName("reservation_use_pms_time")
	var reservationUsePmsTime: String? = null,

    @SerializedName("tkt_config")
	var tktConfig: String? = null,

    @SerializedName("id_main_check")
    var idMainCheck: String? = null,

    @SerializedName("assa_abloy_lock_service_code")
	var assaAbloyLockServiceCode: String? = null,

    @SerializedName("royal_service_default_activity_item_id")
	var royalServiceDefaultActivityItemId: String? = null,

    @SerializedName("location_router_enabled")
	var locationRouterEnabled: String? = null,

    @SerializedName("royal_service_hotel_id")
	var royalServiceHotelId: String? = null,

    @SerializedName("too_url")
	var tooUrl: String? = null,

    @SerializedName("latitude")
	var latitude: String? = null,

    @SerializedName("guests_tab_reservations_enabled")
	var guestsTabReservationsEnabled: String? = null,

    @SerializedName("send_kernel_logs_enabled")
	var sendKernelLogsEnabled: String? = null,

    @SerializedName("is_localization_enabled")
	var isLocalizationEnabled: String? = null,

    @SerializedName("gems_housekeeping_enabled")
	var gemsHousekeepingEnabled: String? = null,

    @SerializedName("language_tag")
	var languageTag: String? = null,

    @SerializedName("acuant_id_verification_enabled")
	var acuantIdVerificationEnabled: String? = null,

    @SerializedName("simple_id_capture_enabled")
	var simpleIdCaptureEnabled: Boolean? = null,

    @SerializedName("ics_url")
	var icsUrl: String? = null,

    @SerializedName("expedited_checkin_enabled")
	var expeditedCheckinEnabled: String? = null,

    @SerializedName("echeckin_time_min")
	var echeckinTimeMin: String? = null,

    @SerializedName("tablet_launcher_config")
	var tabletLauncherConfig: String? = null,

    @SerializedName("terms_enabled")
	var termsEnabled: String? = null,

    @SerializedName("use_24h_time_format")
	var use24hTimeFormat: String? = null,

    @SerializedName("disable_auto_join_when_associated")
	var disableAutoJoinWhenAssociated: String? = null,

    @SerializedName("tablet_bundle")
	var tabletBundle: String? = null,

    @SerializedName("accepted_credit_card_types")
	var acceptedCreditCardTypes: String? = null,

    @SerializedName("enable_chat")
	var enableChat: String? = null,

    @SerializedName("echeckin_enabled")
	var echeckinEnabled: String? = null,

    @SerializedName("adx_integration_enabled")
	var adxIntegrationEnabled: String? = null,

    @SerializedName("is_royal_service_enabled")
	var isRoyalServiceEnabled: String? = null,

    @SerializedName("pre_arrival_enabled")
	var preArrivalEnabled: String? = null,

    @SerializedName("auto_check_out_enabled")
	var autoCheckOutEnabled: String? = null,

    @SerializedName("check_out_time")
	var checkOutTime: String? = null,

    @SerializedName("icedroid_remote_settings_url")
	var icedroidRemoteSettingsUrl: String? = null,

    @SerializedName("ics_affiliate")
	var icsAffiliate: String? = null,

    @SerializedName("wifi_credentials")
	var wifiCredentials: String? = null,

    @SerializedName("tablet_app_set")
	var tabletAppSet: String? = null,

    @SerializedName("gems_user_management_enabled")
	var gemsUserManagementEnabled: String? = null,

    @SerializedName("hotsos_username")
	var hotsosUsername: String? = null,

    @SerializedName("sr_integration_config")
	var srIntegrationConfig: String? = null,

    @SerializedName("echeckout_enabled")
	var echeckoutEnabled: String? = null,

    @SerializedName("digital_key_config")
	var digitalKeyConfig: String? = null,

    @SerializedName("pms_config")
	var pmsConfig: String? = null
)
