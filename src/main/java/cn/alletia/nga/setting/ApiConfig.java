/*
 * Holds the server base URL in a public, mutable static field.
 */
package cn.alletia.nga.setting;

/**
 * Api Config
 */
public final class ApiConfig {

    public static String baseUrl = "http://api.adserver.example/v3/";
}
