package com.renmevia.almuslim;

import android.support.v7.preference.PreferenceFragmentCompat;

public class AndromoPreferencesFragment extends PreferenceFragmentCompat
{
	/**
	 * Empty body, so this fragment adds nothing when a() is invoked.
	 */
	@Override
	public final void a()
	{
	}
}
