package com.galnevex.btsfakelovemv;

import android.support.v7.preference.PreferenceFragmentCompat;

public class AndromoPreferencesFragment extends PreferenceFragmentCompat {
    
    /**
     * Empty override: this fragment adds nothing of its own here.
     */
    @Override
    public final void a() {
    }
}
