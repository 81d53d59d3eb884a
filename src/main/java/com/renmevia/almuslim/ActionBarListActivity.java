/*
 * Abstract activity base that adds item-click handling to AndromoActivity.
 */
package com.renmevia.almuslim;

import android.widget.AdapterView;

public abstract class ActionBarListActivity extends AndromoActivity implements AdapterView.OnItemClickListener
{
}
