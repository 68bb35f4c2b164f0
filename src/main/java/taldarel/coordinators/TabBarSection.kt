/*
 * The tab bar's five sections in declaration order, Dashboard first.
 */
package taldarel.coordinators

enum class TabBarSection {
    Dashboard,
    Coaching,
    Programs,
    Schedule,
    Tracking
}
