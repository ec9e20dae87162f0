/*
 * Preference fragment whose onCreatePreferences adds no preferences and loads no resource.
 */
package com.galnevex.btsfakelovemv;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

public class AndromoPreferencesFragment extends PreferenceFragmentCompat {
    
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
    }
}
