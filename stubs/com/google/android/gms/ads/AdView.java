/*
 * Stand-in for the ad SDK's banner view, held by ScanListAct and EditPeerAct. Nothing creates
 * one here.
 */
package com.google.android.gms.ads;

/**
 * Unlike the ad SDK's AdView, which is a ViewGroup, this class is not a view, and its methods do
 * nothing.
 */
public class AdView
{
	public void resume()
	{
	}

	public void pause()
	{
	}

	public void destroy()
	{
	}
}
