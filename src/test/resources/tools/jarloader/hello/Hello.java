/*
 * Prints the code source it was loaded from, then its arguments joined by spaces.
 */
package hello;

/** A class for JarLoaderTool to store in the engine classes table, run by the bootstrap from there. */
public class Hello {
    public static void main(String[] args) {
        System.out.println("Hello from " + Hello.class.getProtectionDomain().getCodeSource() + ": " + String.join(" ", args));
    }
}
