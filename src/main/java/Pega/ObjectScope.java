package Pega;

/**
 * The scope object that Activity.getObjectScope() hands out, one new instance a call; no caller
 * reads anything from it yet.
 */
public class ObjectScope
{
}
