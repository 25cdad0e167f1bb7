/*
 * Stand-in for the ad SDK's banner view held by EditPeerAct. Nothing creates one here.
 */
package banner;

public interface BannerView
{
	void resume();

	void pause();

	void destroy();
}
