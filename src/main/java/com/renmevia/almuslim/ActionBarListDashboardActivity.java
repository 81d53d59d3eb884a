/*
 * Abstract dashboard activity base that adds item-click handling to DashboardActivity.
 */
package com.renmevia.almuslim;

import android.widget.AdapterView;

public abstract class ActionBarListDashboardActivity extends DashboardActivity implements AdapterView.OnItemClickListener
{
}
