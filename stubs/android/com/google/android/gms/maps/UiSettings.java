// STAND-IN (stubs/): UiSettings of Google Maps (not served here); the app declares it only.
package com.google.android.gms.maps;

public class UiSettings {
}
