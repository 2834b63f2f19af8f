/*
 * Holds a three-part release number (main, service, sub) plus product name, version and release
 * text. It is built by parsing the built-in build string, from a map of named values, or by
 * copying with the sub part set to 0. Main and service 1.0 mark a debug build, which the SNAPSHOT
 * release and single-part releases map to. isLargerThan compares part by part with a special rule
 * for that debug case, and toString rebuilds display text from the name and release text rather
 * than from the numbers.
 */
package de.velnerex.crm.util;

import java.util.Map;

/**
 * Cursor CRM version
 */

public class Version
{
    public int mMainRelease = -1;
    public int mServiceRelease;
    public int mSubRelease = -1;

    public String mProductName = null;
    public String mProductVersion = null;
    public String mProductRelease;

    public Version()
    {

        String buildVersion = "CURSOR-CRM 23.1.13 (837)";

        // Expects exactly three space-separated parts; the middle one is the release, e.g.
        // "23.1.13" gives main 23, service 1, sub 13.
        String[] buildVersionParts = buildVersion.split(" ");

        if (buildVersionParts.length == 3)
        {
            mProductRelease = buildVersionParts[1];

            if ("SNAPSHOT".equals(mProductRelease))
            {
                mMainRelease = 1;
                mServiceRelease = 0;
                mSubRelease = 0;
            }
            else
            {
                String[] releaseParts = mProductRelease.split("\\.");

                mMainRelease = releaseParts.length > 1 ? Integer.valueOf(releaseParts[0]) : 1;
                mServiceRelease = releaseParts.length > 1 ? Integer.valueOf(releaseParts[1]) : 0;
                // Two parts give sub -1 (e.g. "23.1" gives 23.1.-1) and a single part gives 1.0.0,
                // the debug marker.
                mSubRelease = releaseParts.length > 1 ? releaseParts.length == 3 ? Integer.valueOf(releaseParts[2]) : -1 : 0;
            }

        }
    }

    /**
     * Integer values are unboxed, so a missing main, service or sub key throws
     * NullPointerException; missing text keys just leave null.
     */
    public Version(Map<String, Object> versionMap)
    {

        mMainRelease = (Integer) versionMap.get("mainRelease");
        mServiceRelease = (Integer) versionMap.get("serviceRelease");
        mSubRelease = (Integer) versionMap.get("subRelease");

        mProductName = (String) versionMap.get("productName");
        mProductVersion = (String) versionMap.get("productVersion");
        mProductRelease = (String) versionMap.get("productRelease");
    }


    private Version(int mainRelease, int serviceRelease, int subRelease, String productName, String productVersion, String productRelease)
    {

        mMainRelease = mainRelease;
        mServiceRelease = serviceRelease;
        mSubRelease = subRelease;

        mProductName = productName;
        mProductVersion = productVersion;
        mProductRelease = productRelease;
    }

    public Version getMajorVersion()
    {
        return new Version(mMainRelease, mServiceRelease, 0, mProductName, mProductVersion, mProductRelease);
    }


    public String getVersionString()
    {

        return mMainRelease + "." + mServiceRelease + "." + mSubRelease;
    }

    public boolean isDebugVersion()
    {
        // Version 1.0 is the marker the parsing constructor sets for SNAPSHOT and single-part
        // releases.
        return mMainRelease == 1 && mServiceRelease == 0;
    }

    @Override
    public String toString()
    {
        // A set main release adds the "20" prefix, e.g. release "23.1.13" without product name
        // gives "2023.1.13"; the default constructor leaves the product name null, so that form
        // applies to it.
        String buildVersion = mMainRelease != -1 ? "20" : "";

        if (!Utilities.isEmpty(mProductName))
        {
            buildVersion = mProductName + " " + buildVersion + mProductRelease;
        }
        else
        {

            buildVersion += mProductRelease;
        }

        return buildVersion;
    }

    public boolean isLargerThan(Version otherVersion)
    {
        // A non-debug version never counts as larger than a debug one (main 1), whatever the
        // numbers.
        if (mMainRelease != 1 && otherVersion.mMainRelease == 1)
        {
            return false;
        }
        return (mMainRelease > otherVersion.mMainRelease || (mMainRelease == otherVersion.mMainRelease && mServiceRelease > otherVersion.mServiceRelease) ||
                (mMainRelease == otherVersion.mMainRelease && mServiceRelease == otherVersion.mServiceRelease && mSubRelease > otherVersion.mSubRelease));
    }
}
