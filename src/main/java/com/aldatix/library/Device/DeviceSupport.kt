package com.aldatix.library.Device
