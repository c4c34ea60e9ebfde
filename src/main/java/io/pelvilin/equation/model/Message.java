package io.pelvilin.equation.model;

/**
 * Declares a public class in the model package with no members.
 */
public class Message {
}
