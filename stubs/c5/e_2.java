/*
 * Stand-in for the consent SDK's form error, under the shrunk name the app calls.
 */
package c5;

public class e_2
{
	private final int code;

	e_2(int code)
	{
		this.code = code;
	}

	public int a()
	{
		return code;
	}
}
