/*
 * Holds the fixed web addresses the app opens or calls, including legal, home and store pages, a
 * remote text file, a firmware version document, two connect pages, social profiles and a clip
 * page. It also holds a list-subscribe endpoint with its key and list identifier. Most fields are
 * public static but not final, so any code can reassign them at run time, while the two
 * subscription identifiers are final.
 */
package velrodor.com.velrodor.utils;

public class Defines
{

    public static String REMOTE_CONTROL_PL_URL = "http://www.vendor.example/AndroidMessages.txt";

    public static String VELRODOR_TERM_OF_USE_AND_PRIVACY_POLICY_URL = "http://www.vendor.example/terms-and-privacy/";
    public static String VELRODOR_WEBSITE_HOMEPAGE_URL = "http://www.vendor.example";
    public static String VELRODOR_WEBSITE_STORE_URL = "http://www.vendor.example/store/";
    /**
     * This is the only address here that points at a JSON document. The others serve pages or a
     * text file.
     */
    public static String VELRODOR_FIRMWARE_VERSION_URL = "https://firmware.example/cms4/wp-content/uploads/vest/ble_version.json";
    public static String VELRODOR_CONNECT_YES = "https://www.vendor.example/obp";
    public static String VELRODOR_CONNECT_NO = "https://www.vendor.example/appnewuser";
    public static String VELRODOR_FOLLOW_ON_FACEBOOK_URL = "https://www.facebook.com/example.vendor.page";
    public static String VELRODOR_FOLLOW_ON_TWITTER_URL = "https://twitter.com/ExampleVendor";
    public static String VELRODOR_FOLLOW_ON_YOUTUBE_URL = "https://www.youtube.com/user/ExampleVendor";
    public static String VELRODOR_FOLLOW_ON_GOOGLE_PLUS_URL = "https://plus.google.com/+ExampleVendor/posts";
    public static String VELRODOR_FOLLOW_ON_LINKEDIN_URL = "http://www.linkedin.com/company/example-vendor";
    public static String VELRODOR_YOUTUBE_CLIP_URL = "http://clip.vendor.example/";
    public static String VELRODOR_SUBSCRIBE_URL = "https://us7.api.mailchimp.com/2.0/lists/subscribe";
    public static final String SUBSCRIBE_API_KEY = "YOUR_MAILCHIMP_API_KEY";
    public static final String SUBSCRIBE_ID = "YOUR_MAILCHIMP_LIST_ID";
}
