/*
 * Adds a public setter for each of the nine attributes of VNCServerEventConfiguration, so a client
 * configuration can be changed after it is built. The constructor hands every argument to the
 * superclass in the same order. Each setter writes the inherited field directly, which relies on
 * those fields being visible to this subclass.
 */
package com.lantarex.mirrorlink;

/**
 * An VNCClientEventConfiguration containing all the specified attributes
 * of the client, with setters for each of them.
 * 
 */
public class VNCClientEventConfiguration
        extends VNCServerEventConfiguration {

    /**
     * Stores the string as given, with no null or format check; the other string setters below
     * work the same way.
     */
    public void setKeyboardLanguage(String keyboardLanguage)
    {
    	this.keyboardLanguage = keyboardLanguage;
    }

    public void setKeyboardCountry(String keyboardCountry)
    {
    	this.keyboardCountry = keyboardCountry;
    }

    public void setUiLanguage(String uiLanguage)
    {
    	this.uiLanguage = uiLanguage;
    }

    public void setUiCountry(String uiCountry)
    {
    	this.uiCountry = uiCountry;
    }

    /**
     * Replaces the whole mask rather than merging bits. To set a single flag, pass the current
     * value OR the flag.
     */
    public void setKnobKeySupport(int knobKeySupport)
    {
    	this.knobKeySupport = knobKeySupport;
    }

    public void setDeviceKeySupport(int deviceKeySupport)
    {
    	this.deviceKeySupport = deviceKeySupport;
    }

    public void setMultimediaKeySupport(int multimediaKeySupport)
    {
    	this.multimediaKeySupport = multimediaKeySupport;
    }

    public void setMiscKeySupport(int miscKeySupport)
    {
    	this.miscKeySupport = miscKeySupport;
    }

    /**
     * If the value is built from the POINTER_SUPPORT_ constants, it packs button bits, a touch
     * count and pressure into one int. Changing one of those parts means writing the others back
     * unchanged in the same call.
     */
    public void setPointerSupport(int pointerSupport)
    {
    	this.pointerSupport = pointerSupport;
    }

    /**
     * Create the client event configuration.
     * @param keyboardLanguage Main keyboard language of client.
     * @param keyboardCountry Main keyboard country of client.
     * @param uiLanguage	The language of the client GUI.
     * @param uiCountry	The country of the client GUI.
     * @param knobKeySupport The supported knob keys of client.
     * @param deviceKeySupport The supported device keys of client.
     * @param multimediaKeySupport The supported multimedia keys of client.
     * @param miscKeySupport The supported miscellaneous keys of client.
     * @param pointerSupport The supported pointer features of client.
     */
    public VNCClientEventConfiguration(String keyboardLanguage,
                                       String keyboardCountry,
                                       String uiLanguage,
                                       String uiCountry,
                                       int knobKeySupport,
                                       int deviceKeySupport,
                                       int multimediaKeySupport,
                                       int miscKeySupport,
                                       int pointerSupport)
    {
        // All fields are set by the superclass constructor, so the setters above are needed only
        // for changes made afterwards.
        super(keyboardLanguage, keyboardCountry, uiLanguage, uiCountry, knobKeySupport,
              deviceKeySupport, multimediaKeySupport, miscKeySupport,
              pointerSupport);
        }
}
