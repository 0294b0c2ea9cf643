/*
 * Declares a documented marker annotation that is kept in class files but not at runtime, and
 * flagged at WARNING level through c1_2, since Kotlin 1.4.
 */
package app.experimental;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import kotlin.SinceKotlin;
import kotlin.c1_2;

import annotations.DocumentedMarker;
import annotations.RetentionKind;
import annotations.RetentionMarker;

@Documented
@Retention(RetentionPolicy.CLASS)
@DocumentedMarker
@RetentionMarker(RetentionKind.BINARY)
@c1_2(level = c1_2.a_2.WARNING)
@SinceKotlin(version = "1.4")
public @interface ExperimentalApi {}
