package com.renmevia.almuslim;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

public class AndromoPreferencesFragment extends PreferenceFragmentCompat
{
	/**
	 * Empty body, so this fragment adds nothing when onCreatePreferences is invoked.
	 */
	@Override
	public final void onCreatePreferences(Bundle savedInstanceState, String rootKey)
	{
	}
}
