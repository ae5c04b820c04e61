package net.peldenex.webdownloader.extras
