package com.privenex.tafad.ads.meta;

/**
 * Provider specific data about an ad source. Nothing is read from it yet.
 */
public class AdMeta {
}
