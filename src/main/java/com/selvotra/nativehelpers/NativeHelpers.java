package com.selvotra.nativehelpers;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * A collection of frequently used utility methods.
 */
public class NativeHelpers {


    /**
     * Retrieves whether the specified URL can be handled by an Activity on the device.
     * 
     * @param url
     *            The URL to perform the check against
     * @return
     *         true if an Activity is able to handle this URI, otherwise false
     */
    public static boolean canOpenURL(final String url) {

        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        return intent.resolveActivity(UnityPlayer.currentActivity.getPackageManager()) != null;
    }


    /**
     * Retrieves this device's ANDROID_ID.
     * 
     * @return
     *         The ANDROID_ID associated with this Android device
     */
    public static String getAndroidID() {

        return Settings.Secure.getString(UnityPlayer.currentActivity.getContentResolver(), Settings.Secure.ANDROID_ID);
    }


    private static Bundle settings;


    private static Bundle loadSettings() {

        InputStream apkStream = null;
        try {

            // Locate settings
            final File apkFile = new File(UnityPlayer.currentActivity.getPackageCodePath(),
                    "assets/bin/Data/settings.xml");

            if ( apkFile.exists() ) {
                apkStream = new FileInputStream(apkFile);
            } else {
                // Fall back to the assets directory
                apkStream = UnityPlayer.currentActivity.getAssets().open("bin/Data/settings.xml");
            }

            // Initialise XML parser
            final XmlPullParserFactory xmlFactory = XmlPullParserFactory.newInstance();
            xmlFactory.setNamespaceAware(true);
            final XmlPullParser xmlParser = xmlFactory.newPullParser();
            xmlParser.setInput(apkStream, null);

            // Read all settings into a bundle - saves having to reparse if checking multiple settings later
            String elementName = null;
            String propertyName = null;
            final Bundle propertyValues = new Bundle();

            int eventType = xmlParser.getEventType();
            while ( eventType != XmlPullParser.END_DOCUMENT ) {

                if ( eventType == XmlPullParser.START_TAG ) {

                    elementName = xmlParser.getName();
                    for ( int i = 0; i < xmlParser.getAttributeCount(); i++ ) {
                        if ( xmlParser.getAttributeName(i).equalsIgnoreCase("name") ) {
                            propertyName = xmlParser.getAttributeValue(i);
                        }
                    }

                } else if ( eventType == XmlPullParser.END_TAG ) {

                    elementName = null;

                } else if ( eventType == XmlPullParser.TEXT && propertyName != null ) {

                    final String itemText = xmlParser.getText();

                    if ( elementName != null ) {
                        if ( elementName.equalsIgnoreCase("integer") ) {
                            propertyValues.putInt(propertyName, Integer.parseInt(itemText));
                        } else if ( elementName.equalsIgnoreCase("string") ) {
                            propertyValues.putString(propertyName, itemText);
                        } else if ( elementName.equalsIgnoreCase("bool") ) {
                            propertyValues.putBoolean(propertyName, Boolean.parseBoolean(itemText));
                        } else if ( elementName.equalsIgnoreCase("float") ) {
                            propertyValues.putFloat(propertyName, Float.parseFloat(itemText));
                        }

                        propertyName = null;
                    }
                }

                eventType = xmlParser.next();
            }

            return propertyValues;

        } catch ( Exception ex ) {
            throw new RuntimeException("Unable to locate player settings. " + ex.getLocalizedMessage());
        } finally {
            if ( apkStream != null ) {
                try {
                    apkStream.close();
                } catch ( IOException ex ) {
                    // Everything needed has been read, or the error above is reported
                }
            }
        }
    }


    /**
     * Checks to see if OBB support is enabled in the build settings.
     * 
     * @return
     *         true if 'useObb' is set in the player settings
     */
    public static boolean useObb() {

        if ( settings == null ) {
            settings = loadSettings();
        }

        return settings.getBoolean("useObb");
    }
}
