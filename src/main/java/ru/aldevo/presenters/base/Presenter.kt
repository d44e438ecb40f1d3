/*
 * Contract for presenters that keep a nullable reference to their view controller.
 */
package ru.aldevo.presenters.base

interface Presenter<TViewController> {
    var viewController: TViewController?
}
