/*
 * Kinds of file that FileTypes derives from a name's extension.
 */
package com.soldalia.simpleexplorer.core

enum class FileKind { FOLDER, IMAGE, VIDEO, AUDIO, TEXT, ZIP, ARCHIVE, APK, PDF, DOCUMENT, OTHER }
