/*
 * Holds ad unit identifiers and an ad endpoint address as public static, non-final strings.
 */
package com.cyvinor.photolebphotowonder;

public class Constant {

    public static String BANNER_AD_PUB_ID = "YOUR_BANNER_AD_UNIT_ID";
    public static String INTRESTITIAL_AD_PUB_ID = "YOUR_INTERSTITIAL_AD_UNIT_ID";

    public static String ad_main= "http://ads.example//app/first_app.php";
}
