package com.selvalix.accounts.http;

/**
 * Root for every AccountApi path; each path is appended with a leading slash.
 */
public class ApiConfig {
    public static final String BASE_URL = "https://openapi.example";
}
