/*
 * Lists the four value kinds a tag configuration's type field holds.
 */
package com.example.clever_2.core.database

enum class TagType {
    DROPDOWN,
    TEXT,
    NUMBER,
    CHECKBOX
}
