package com.elvitec.remotetvs.service;

/**
 * Receives what LoadAppsTask finds on a Tizen 2020 or newer TV.
 */
public abstract class Tizen2020AppsCallback extends AppsCallback {
}
