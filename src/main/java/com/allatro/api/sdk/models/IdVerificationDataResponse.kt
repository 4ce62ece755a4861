package com.allatro.api.sdk.models

import com.google.gson.annotations.SerializedName

/**
 * Every property defaults to null, so Kotlin emits a no-argument constructor and Gson leaves keys
 * missing from the JSON as null. Dates and country codes stay unparsed strings, which keeps
 * leading zeros in numeric codes such as "004". Inside metadata, Gson turns JSON numbers into
 * Double, nested objects into maps and arrays into lists. A JSON null value is still stored
 * despite the non-null Any type.
 */
data class IdVerificationDataResponse(
    /**
     * The provider of the ID verification input data
     */
    @SerializedName("provider")
    val provider: String? = null,

    /**
     * The full name of the data source
     */
    @SerializedName("full_name")
    val fullName: String? = null,

    /**
     * The Singapore nationality of the data source
     */
    @SerializedName("singapore_nationality")
    val singaporeNationality: String? = null,

    /**
     * The issuer of the data source
     */
    @SerializedName("issuing_country")
    val issuingCountry: String? = null,

    /**
     * The Alpha-2 country code of the issuer of the data source according to ISO 3166-1
     */
    @SerializedName("issuing_country_iso_3166_alpha_2")
    val issuingCountryIso3166Alpha2: String? = null,

    /**
     * The Alpha-3 country code of the issuer of the data source according to ISO 3166-1
     */
    @SerializedName("issuing_country_iso_3166_alpha_3")
    val issuingCountryIso3166Alpha3: String? = null,

    /**
     * The Numeric country code of the issuer of the data source according to ISO 3166-1
     */
    @SerializedName("issuing_country_iso_3166_numeric")
    val issuingCountryIso3166Numeric: String? = null,

    /**
     * The nationality of the data source
     */
    @SerializedName("nationality")
    val nationality: String? = null,

    /**
     * The Alpha-2 country code of the nationality of the data source according to ISO 3166-1
     */
    @SerializedName("nationality_iso_3166_alpha_2")
    val nationalityIso3166Alpha2: String? = null,

    /**
     * The Alpha-3 country code of the nationality of the data source according to ISO 3166-1
     */
    @SerializedName("nationality_iso_3166_alpha_3")
    val nationalityIso3166Alpha3: String? = null,

    /**
     * The Numeric country code of the nationality of the data source according to ISO 3166-1
     */
    @SerializedName("nationality_iso_3166_numeric")
    val nationalityIso3166Numeric: String? = null,

    /**
     * The birth date of the data source
     */
    @SerializedName("birth_date")
    val birthDate: String? = null,

    /**
     * The type of document of the input document data
     */
    @SerializedName("document_type")
    val documentType: String? = null,

    /**
     * The document number of the input document data
     */
    @SerializedName("document_number")
    val documentNumber: String? = null,

    /**
     * The document expiration of the input document data
     */
    @SerializedName("document_expiration")
    val documentExpiration: String? = null,

    /**
     * The provider specific metadata associated with the ID verification input data
     */
    @SerializedName("metadata")
    val metadata: Map<String, Any>? = null
)
