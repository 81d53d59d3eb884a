package com.renmevia.almuslim;

/**
 * Base of the dashboard screens.
 */
public abstract class DashboardActivity extends AndromoActivity {
}
