/*
 * Declares a class with no properties, constructor parameters or methods.
 */
package video.downloaderbrowser.app.model.home

class HomeDiversionModel
