/*
 * Declares an empty class marked deprecated in favor of SharedPreferences.
 */
package com.example.clever_2.core.database

@Deprecated("Use SharedPreferences for draft profiles")
class TagEntity
