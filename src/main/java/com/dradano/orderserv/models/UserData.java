package com.dradano.orderserv.models;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Either a signed-in account, sent form-encoded to the sign-in endpoints, or the device data that
 * the start URL carries as JSON and other pages as a query string. Gson leaves out null fields.
 */
public class UserData {

    private String token;
    private String id;
    private String email;
    private String firstName;
    private String lastName;
    private String returnUrl;

    private String platform;
    private String osVersion;
    private String model;
    private String shortcut;

    public UserData(String token, String id, String email, String firstName, String lastName,
                    String returnUrl) {
        this.token = token;
        this.id = id;
        this.email = email;
        this.firstName = firstName;
        this.lastName = lastName;
        this.returnUrl = returnUrl;
    }

    public UserData(String platform, String osVersion, String model, String shortcut) {
        this.platform = platform;
        this.osVersion = osVersion;
        this.model = model;
        this.shortcut = shortcut;
    }

    /**
     * The account as a form-encoded POST body; a missing field is sent empty.
     */
    public String getDetails() {
        return encode(true, "token", token, "id", id, "email", email, "firstName", firstName,
                "lastName", lastName, "returnUrl", returnUrl);
    }

    /**
     * The non-empty device fields as a query string, without the leading '?'.
     */
    public String getQueryString() {
        return encode(false, "platform", platform, "osVersion", osVersion, "model", model,
                "shortcut", shortcut);
    }

    private static String encode(boolean keepEmpty, String... pairs) {
        StringBuilder sb = new StringBuilder();
        try {
            for (int i = 0; i < pairs.length; i += 2) {
                String value = pairs[i + 1] == null ? "" : pairs[i + 1];
                if (!keepEmpty && value.isEmpty()) {
                    continue;
                }
                if (sb.length() > 0) {
                    sb.append('&');
                }
                sb.append(pairs[i]).append('=').append(URLEncoder.encode(value, "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return sb.toString();
    }
}
