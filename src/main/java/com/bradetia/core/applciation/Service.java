package com.bradetia.core.applciation;

/**
 * An in-process service handed out by CoreApplication.requestService. It is created once through
 * its public no-argument constructor, and setup is called once before anyone gets it.
 */
public interface Service
{
	void setup();
}
