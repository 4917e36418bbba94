package config

/**
 * Page image hosts by bucket region (the last part of a design's master bucket): a format of the
 * bucket name. Buckets of another region are served by the backend's file host.
 */
val AppStrings.bucketUrlFormats: Map<String, String>
    get() = mapOf(
        "singapore" to "https://%s.s3-ap-southeast-1.amazonaws.com",
        "virginia" to "https://%s.s3.amazonaws.com"
    ).withDefault { ApiEndpoint.baseUrl + "/%s" }
