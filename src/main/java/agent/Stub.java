/*
 * Declares an empty public class with no fields or methods.
 */
package agent;

public class Stub
{
}
