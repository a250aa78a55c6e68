package com.lanritec.platform.newappapi.internal.prepare.objects;

import com.lanritec.platform.newappapi.prepare.objects.IPrepareObject;

/**
 * Base of the prepare objects that PrepareObjectFactory hands out and that the configuration sets
 * are made for. No prepare object was shipped in any part.
 */
public abstract class PrepareObject implements IPrepareObject {
}
