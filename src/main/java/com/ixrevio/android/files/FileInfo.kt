/*
 * Holds a file name and its size as mutable, unvalidated values.
 */
package com.ixrevio.android.files

class FileInfo(var fileName: String, var fileSize: Long) {

}
