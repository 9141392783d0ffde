package me.vd.lib.site.center

/**
 * EventBus event: the adult-website switch changed, so the site centre rebuilds its tabs.
 */
class AdultWebsiteSwitchEvent
