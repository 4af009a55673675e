package com.selneren.cache.example;

import com.selneren.cache.ContexteProvider;

/**
 * The caller's own context: here always the same one.
 */
public class ExampleContexteProvider implements ContexteProvider {

	public String getName() {
		return "demo";
	}

}
