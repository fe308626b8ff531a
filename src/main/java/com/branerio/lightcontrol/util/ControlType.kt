/*
 * Lighting control levels; applyPolicy maps each to a server endpoint name.
 */
package com.branerio.lightcontrol.util

enum class ControlType {
    Area,
    Box,
    Module,
    Circuit
}
