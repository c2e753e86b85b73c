package com.talnora.smartposapi.core.dto

/**
 * An element of a printed document
 * */
sealed interface PrintObject
