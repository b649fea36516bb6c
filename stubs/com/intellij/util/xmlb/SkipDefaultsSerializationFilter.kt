// Stands in for the host platform's serialization filter; the stand-in serializer takes it but writes every value.
package com.intellij.util.xmlb

class SkipDefaultsSerializationFilter
