package com.selvalix.accounts.http;

/**
 * Root for every AccountApi path; each path is appended with a leading slash. The system property
 * selvalix.api.base_url replaces it, e.g. to reach a test server.
 */
public class ApiConfig {
    public static final String BASE_URL = System.getProperty("selvalix.api.base_url", "https://openapi.example");
}
