/*
 * Subclasses the support-library FileProvider unchanged, adding no code.
 */
package com.norrono.plugin;

public class FileProvider extends android.support.v4.content.FileProvider{

}
