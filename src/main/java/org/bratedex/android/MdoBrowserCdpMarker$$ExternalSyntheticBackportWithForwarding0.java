package org.bratedex.android;

public final class MdoBrowserCdpMarker$$ExternalSyntheticBackportWithForwarding0 {}
