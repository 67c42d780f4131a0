package fr.talveno.bookwright.client.book;

import java.util.Map;

/** A reusable text template with default parameter values. */
public record Template(String id, String body, Map<String, String> defaults, String file) {}
