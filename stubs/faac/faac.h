/*
 * Stand-in for FAAC (no registry here serves it): only the calls and configuration fields that
 * libeil_publisher uses, handing the encoding to Debian's libvo-aacenc (AAC-LC, ADTS or raw).
 */
#ifndef FAAC_STUB_H
#define FAAC_STUB_H

#include <stdint.h>

#define FAAC_INPUT_16BIT 1
#define LOW 2                 /* AAC-LC, the only object type handed on */

typedef struct faacEncConfiguration {
    unsigned int aacObjectType;
    unsigned long bitRate;    /* per channel, bits per second */
    unsigned int outputFormat; /* 0 raw, 1 ADTS */
    unsigned int inputFormat; /* FAAC_INPUT_16BIT: the input buffer holds 16-bit samples */
} faacEncConfiguration, *faacEncConfigurationPtr;

typedef struct faacEncoder *faacEncHandle;

faacEncHandle faacEncOpen(unsigned long sampleRate, unsigned int numChannels,
                          unsigned long *inputSamples, unsigned long *maxOutputBytes);
faacEncConfigurationPtr faacEncGetCurrentConfiguration(faacEncHandle handle);
int faacEncSetConfiguration(faacEncHandle handle, faacEncConfigurationPtr config);
/* Encodes samplesInput samples (all channels); returns the bytes written, 0 for none, -1 on error. */
int faacEncEncode(faacEncHandle handle, int32_t *inputBuffer, unsigned int samplesInput,
                  unsigned char *outputBuffer, unsigned int bufferSize);
int faacEncClose(faacEncHandle handle);

#endif
