/*
 * A FileProvider subclass with no added behaviour.
 */
package com.briravex.appsbackup;

import androidx.core.content.FileProvider;

public class GenericFileProvider extends FileProvider {
}
