package com.jetbrains.ml.tree
