/*
 * Keeps a name-to-class table of VncBearer implementations and creates bearers from it by
 * reflection. The constructor registers the built-in bearers by class name. loadBearer and
 * getBearerInfos both go through instantiateBearer, which calls the class's public constructor
 * that takes a Context, passing the Context given here. Classes that can't be loaded or don't
 * implement VncBearer are logged and left out, so looking up their name later yields null.
 */
package com.lantarex.vncserver.android.implementation;

import android.content.Context;

import com.lantarex.vncserver.core.VncBearer;
import com.lantarex.vncserver.core.VncBearerInfo;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.logging.Logger;

/**
 * BearerRegistry manages a table of bearer classes by name.
 */
class BearerRegistry
{
    private static final Logger logger = Logger.getLogger("com.lantarex.serversdk");
    /**
     * Passed to every bearer constructor that instantiateBearer calls.
     */
    private Context context;

    /**
     * Mapping from bearer names to classes.
     */
    private Hashtable<String, Class<? extends VncBearer> > bearerClasses;

    BearerRegistry(Context pContext)
    {
        context = pContext;
        bearerClasses = new Hashtable<String, Class<? extends VncBearer> >();

        // Registration failures are logged, not thrown, so construction completes even when a
        // listed class can't be loaded.
        registerBearerByClassName("L", "com.lantarex.vncserver.android.bearers.VncTcpInBearer");
        registerBearerByClassName("C", "com.lantarex.vncserver.android.bearers.VncTcpOutBearer");
        registerBearerByClassName("D", "com.lantarex.vncserver.android.bearers.VncDataRelayBearer");
        registerBearerByClassName("USB", "com.lantarex.vncserver.android.bearers.VncUsbBearer");
        registerBearerByClassName("AAP", "com.lantarex.vncserver.android.bearers.VncAapBearer");
    }

    /**
     * Register a bearer class with a given name.
     */
    void registerBearerByClassName(String pBearerName, String pBearerClassName)
    {
        try
        {
            // asSubclass throws ClassCastException when the class is not a VncBearer, so in either
            // failure case nothing is put in the table.
            Class<? extends VncBearer> bearerClass = Class.forName(pBearerClassName)
                    .asSubclass(VncBearer.class);
            // An existing entry under the same name is replaced.
            bearerClasses.put(pBearerName, bearerClass);
            logger.info("bearer added: " + pBearerName + " = " + bearerClass.getName());
        }
        catch (ClassNotFoundException e)
        {
            logger.severe("Failed to find class for bearer: " + pBearerName + " class: " + pBearerClassName);
        }
        catch (ClassCastException e)
        {
            logger.severe("Class " + pBearerClassName + " (for bearer " + pBearerName + ") doesn't implement VncBearer");
        }
    }

    /**
     * Register a bearer class with a given name.
     */
    void registerBearerClass(String pBearerName, Class<? extends VncBearer> pBearerClass)
    {
        // pBearerClass must be non-null, since getName is called before the put; a duplicate name
        // replaces the earlier class.
        logger.info("bearer added: " + pBearerName + " = " + pBearerClass.getName());
        bearerClasses.put(pBearerName, pBearerClass);
    }

    /**
     * Instantiates a bearer identified by pBearerName.
     */
    VncBearer loadBearer(String pBearerName)
    {
        VncBearer bearer = null;
        // Each call builds a new instance and the registry keeps no reference to it; the result is
        // null for unknown names or when instantiation fails.
        Class<? extends VncBearer> bearerClass = bearerClasses.get(pBearerName);
        if (bearerClass != null)
        {
            logger.info("Loading bearer " + pBearerName + " as " + bearerClass.getName());
            bearer = instantiateBearer(bearerClass);
        }
        else
        {
            logger.severe("Bearer " + pBearerName + " not found");
        }

        return bearer;
    }

    /**
     * Returns an enumeration of the VncBearerInfo objects of all registered bearers.
     */
    Enumeration<VncBearerInfo> getBearerInfos()
    {
        // Every registered class is instantiated just to read its info, and the instance is then
        // dropped. Bearers that fail to build or return null info are left out, and the order
        // follows Hashtable enumeration, not registration order.
        Vector<VncBearerInfo> bearerInfos = new Vector<VncBearerInfo>(bearerClasses.size());

        for (Enumeration<Class<? extends VncBearer> > e = bearerClasses.elements(); e.hasMoreElements();)
        {
            Class<? extends VncBearer> bearerClass = e.nextElement();
            if (bearerClass != null)
            {
                VncBearer bearer = instantiateBearer(bearerClass);
                if (bearer != null)
                {
                    VncBearerInfo bearerInfo = bearer.getInfo();
                    if (bearerInfo != null)
                    {
                        bearerInfos.addElement(bearerInfo);
                    }
                }
            }
        }

        return bearerInfos.elements();
    }

    // Creates an instance of the bearer class, passing the context to its constructor.
    VncBearer instantiateBearer(Class<? extends VncBearer> bearerClass)
    {
        Exception exception = null;

        VncBearer bearer = null;
        try
        {
            // getConstructor finds only a public constructor with exactly one Context parameter;
            // without one, NoSuchMethodException is caught below.
            Constructor<? extends VncBearer> constructor = bearerClass.getConstructor(Context.class);
            bearer = constructor.newInstance(context);
            // The info is read here only for the log message, which a bearer without info skips.
            VncBearerInfo bearerInfo = bearer.getInfo();
            if (bearerInfo != null)
                logger.info("Loaded bearer name: " + bearerInfo.getName() + "\n" +
                        "Fullname: " + bearerInfo.getFullName() + "\n" +
                        "Description: " + bearerInfo.getDescription() + "\n" +
                        "Version: " + bearerInfo.getVersionString());
        }
        catch (InstantiationException e)
        {
            exception = e;
        }
        catch (IllegalAccessException e)
        {
            exception = e;
        }
        catch (ClassCastException e)
        {
            exception = e;
        }
        catch (NoSuchMethodException e)
        {
            exception = e;
        }
        catch (InvocationTargetException e)
        {
            // Wraps an exception thrown by the bearer's own constructor.
            exception = e;
        }
        finally
        {
            // Every caught failure is logged once here and leaves bearer null, so callers get null
            // rather than an exception.
            if (exception != null)
                logger.severe(exception.getClass().getName()+":"+exception.getMessage());
        }
        return bearer;
    }
}
