/*
 * Declares an empty final class with no members or state.
 */
package com.example.clever_2;

public final class KleverApplication_ComponentTreeDeps {
}
