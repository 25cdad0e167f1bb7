/*
 * Stand-in for the ad SDK's ad view lifecycle handle, under the shrunk name ScanListAct holds.
 * Nothing creates one here.
 */
package c2;

public interface i_2
{
	void a();	// destroy

	void c();	// pause

	void d();	// resume
}
