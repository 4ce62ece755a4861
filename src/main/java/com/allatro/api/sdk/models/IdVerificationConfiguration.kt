package com.allatro.api.sdk.models

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

/**
 * Gson builds this through the no-argument constructor, so keys absent from the JSON keep the
 * defaults below: false or null.
 */
class IdVerificationConfiguration(): Parcelable {
    /**
     * Indicates whether ID verification is enabled
     */
    @SerializedName("enabled")
    var enabled: Boolean = false

    /**
     * The current ID verification provider
     */
    @SerializedName("provider")
    var provider: IdVerificationProvider? = null

    /**
     * The method by which to match a guest's name to their ID
     */
    @SerializedName("name_match_mode")
    var nameMatchMode: String? = null

    /**
     * The minimum fuzzy match score to be considered a match
     */
    @SerializedName("name_match_minimum_fuzzy_score")
    var nameMatchMinimumFuzzyScore: Int? = null

    /**
     * The minimum age requirement for guests
     */
    @SerializedName("minimum_age_requirement")
    var minimumAgeRequirement: Int? = null

    /**
     * Indicates whether to send ID verification document data to the property management system
     */
    @SerializedName("send_id_data_to_pms")
    var sendIdDataToPms: Boolean = false

    /**
     * Indicates whether to enable ID verification storage
     */
    @SerializedName("enable_storage")
    var enableStorage: Boolean = false

    /**
     * The validity period of an ID verification
     */
    @SerializedName("validity_period")
    var validityPeriod: Int? = null

    /**
     * The minimum overall passing score for the Incode onboarding flow
     */
    @SerializedName("incode_minimum_passing_overall_score")
    var incodeMinimumPassingOverallScore: Float? = null

    /**
     * The API key overriding the default Incode API key
     */
    @SerializedName("incode_override_api_key")
    var incodeOverrideApiKey: String? = null

    /**
     * The Incode flow ID
     */
    @SerializedName("incode_flow_id")
    var incodeFlowId: String? = null

    /**
     * Indicates whether EVA is enabled
     */
    @SerializedName("enable_eva")
    var enableEva: Boolean = false

    /**
     * Reads in exactly the order writeToParcel writes; a field added to one must be added at the
     * same position in the other.
     */
    constructor(source: Parcel) : this() {
        // Booleans travel as 1 or 0; any other int reads as false.
        enabled = source.readInt() == 1
        // -1 stands for no provider; other values are ordinals, so reordering
        // IdVerificationProvider's constants changes what a parcel decodes to.
        provider = source.readInt().run { if (this != -1) enumValues<IdVerificationProvider>()[this] else null }
        nameMatchMode = source.readString()
        // readValue, unlike readInt, keeps null apart from 0 for the nullable numbers.
        nameMatchMinimumFuzzyScore = source.readValue(javaClass.classLoader) as Int?
        minimumAgeRequirement = source.readValue(javaClass.classLoader) as Int?
        sendIdDataToPms = source.readInt() == 1
        enableStorage = source.readInt() == 1
        validityPeriod = source.readValue(javaClass.classLoader) as Int?
        incodeMinimumPassingOverallScore = source.readValue(javaClass.classLoader) as Float?
        incodeOverrideApiKey = source.readString()
        incodeFlowId = source.readString()
        enableEva = source.readInt() == 1
    }

    override fun toString(): String {
        return "IdVerificationConfiguration: {\n" +
                "  enabled=\"$enabled\",\n" +
                "  provider=\"$provider\",\n" +
                "  nameMatchMode=\"$nameMatchMode\",\n" +
                "  nameMatchMinimumFuzzyScore=\"$nameMatchMinimumFuzzyScore\",\n" +
                "  minimumAgeRequirement=\"$minimumAgeRequirement\",\n" +
                "  sendIdDataToPms=\"$sendIdDataToPms\",\n" +
                "  enableStorage=\"$enableStorage\",\n" +
                "  validityPeriod=\"$validityPeriod\",\n" +
                "  incodeMinimumPassingOverallScore=\"$incodeMinimumPassingOverallScore\",\n" +
                "  incodeOverrideApiKey=\"$incodeOverrideApiKey\",\n" +
                "  incodeFlowId=\"$incodeFlowId\",\n" +
                "  enableEva=\"$enableEva\"\n" +
                "}"
    }

    /**
     * The write order here must match the read order in the Parcel constructor.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(if (enabled) 1 else 0)
        dest.writeInt(provider?.ordinal ?: -1)
        dest.writeString(nameMatchMode)
        dest.writeValue(nameMatchMinimumFuzzyScore)
        dest.writeValue(minimumAgeRequirement)
        dest.writeInt(if (sendIdDataToPms) 1 else 0)
        dest.writeInt(if (enableStorage) 1 else 0)
        dest.writeValue(validityPeriod)
        dest.writeValue(incodeMinimumPassingOverallScore)
        dest.writeString(incodeOverrideApiKey)
        dest.writeString(incodeFlowId)
        dest.writeInt(if (enableEva) 1 else 0)
    }

    /**
     * No file descriptors are written, so no content flags are set.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Android looks up the static CREATOR field by that name to rebuild parcelled instances.
     */
    companion object CREATOR : Parcelable.Creator<IdVerificationConfiguration> {
        override fun createFromParcel(parcel: Parcel): IdVerificationConfiguration {
            return IdVerificationConfiguration(parcel)
        }

        override fun newArray(size: Int): Array<IdVerificationConfiguration?> {
            return arrayOfNulls(size)
        }
    }
}
