/*
 * Subclasses the support library FileProvider without adding or overriding any behaviour.
 */
package com.melreno.timetrack.utils;

import android.support.v4.content.FileProvider;

public class CustomFileProvider extends FileProvider {

}
